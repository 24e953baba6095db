/*
 * Tags socket-based connections; it adds nothing to Connection.
 */
package app.printer.connection;

public interface SocketConnection extends Connection {
}
