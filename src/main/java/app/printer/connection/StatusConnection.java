/*
 * Tags a socket connection used for status traffic, adding no members.
 */
package app.printer.connection;

public interface StatusConnection extends SocketConnection {
}
