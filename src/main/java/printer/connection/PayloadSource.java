/*
 * Reads bytes from a connection, either all of them or a given offset and length range.
 */
package printer.connection;

import app.printer.connection.Connection;

import com.zebra.sdk.comm.ConnectionException;

public interface PayloadSource 
{
	public byte[] readAll(Connection connection) throws ConnectionException;
	
	public byte[] readRange(Connection connection, int offset, int length) throws ConnectionException;
}
