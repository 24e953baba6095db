package app.paket.mile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The build links the app's resources and Robolectric loads them as package app.paket.mile. */
@RunWith(RobolectricTestRunner::class)
class BuildSmokeTest {

    @Test
    fun appResourcesAreLinkedUnderTheAppPackage() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("app.paket.mile", app.packageName)
        assertEquals("Paket Mile", app.getString(R.string.app_name))
    }
}
