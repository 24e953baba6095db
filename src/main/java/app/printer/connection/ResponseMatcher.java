/*
 * Decides from the bytes received so far whether a response is complete.
 */
package app.printer.connection;

public interface ResponseMatcher {
    boolean matches(byte[] receivedBuffer);
}
