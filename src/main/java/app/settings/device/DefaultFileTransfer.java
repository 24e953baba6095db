/*
 * Concrete file transfer that uses the inherited sending, listing and parsing unchanged.
 */
package app.settings.device;

import app.printer.connection.Connection;

/** Default file transfer implementation. */
public class DefaultFileTransfer extends AbstractFileTransfer
{	
	public DefaultFileTransfer(Connection connection) 
	{
		super( connection );
	}
}
