package app.printer.connection.internal;

/**
 * The byte streams of an opened printer transport, as a ConnectionFactory returns them.
 */
public interface StreamChannel extends printer.connection.Connection {
}
