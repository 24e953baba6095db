package printer.connection;

import app.printer.connection.Connection;
import app.settings.parse.JsonResponseCheck;

import com.zebra.sdk.comm.ConnectionException;

/**
 * Holds a payload string that each read method encodes with the platform default charset via
 * getBytes() and passes to the connection's transceive or transceiveUntil, returning whatever
 * bytes that call yields.
 */
public class StringPayloadSource implements PayloadSource 
{
	public String	payload	= "";

	
	public StringPayloadSource(String payload)
	{
		this.payload = payload;
	}

	
	@Override
	public byte[] readAll(Connection connection) throws ConnectionException
	{
		return readRange(connection, connection.getTimeout(), connection.getAvailableBytes());
	}

	@Override
	public byte[] readRange(Connection connection, int offset, int length) 
	throws ConnectionException 
	{
		// Delegates with a null charset, leaving its handling to the connection.
		return readWithCharset(connection, offset, length, null);
	}
	
	public byte[] readWithCharset(Connection connection, int offset, int length, String charset) 
	throws ConnectionException 
	{
		return connection.transceive(payload.getBytes(), offset, length, charset);
	}

	public byte[] readWithDefaultOptions(Connection connection) throws ConnectionException 
	{
		// Unlike the range reads, this passes a JsonResponseCheck to transceiveUntil along with
		// the connection's timeout and available byte count.
		return connection.transceiveUntil(payload.getBytes(), connection.getTimeout(), connection.getAvailableBytes(), new JsonResponseCheck());
	}
}
