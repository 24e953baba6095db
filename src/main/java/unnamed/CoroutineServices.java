/*
 * Builds fixed, single-element iterators of coroutine services, one exception handler and one
 * main-dispatcher factory, instead of discovering them at runtime. Construction failures surface
 * as ServiceConfigurationError.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class CoroutineServices {
    public static Iterator loadExceptionHandlers() {
        try {
            // Each call creates a fresh handler instance.
            return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
            // Keeps the original message and cause.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Iterator loadMainDispatcherFactories() {
        try {
            // The factory is constructed on every call, so callers never share instances.
            return Arrays.asList(new MainDispatcherFactory[]{new j.a.v2.a_2()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }
}
