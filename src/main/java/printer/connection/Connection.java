package printer.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface representing a connection to the printer.
 * Regardless of what type of connection is taking place (Bluetooth, TCP, etc),
 * communication with the printer should be handled through this interface.
 */
public interface Connection
{
	/**
	 * Implementations rethrow stream errors as undeclared IOException.
	 */
	OutputStream getOutputStream();
	
	InputStream getInputStream();
	
	void connect() throws IOException;
	
	/**
	 * Declares no exception; implementations rethrow IOException unchecked.
	 */
	void close();
}
