/*
 * Picks the link to use: for a DualConnection, the primary if it is open, otherwise the secondary;
 * any other connection is returned unchanged.
 */
package app.settings.parse;

import app.printer.connection.Connection;
import app.printer.connection.DualConnection;

public class ConnectionResolver {

	public static Connection resolve(Connection connection) {
		if (connection instanceof DualConnection){
			DualConnection dualConn = (DualConnection)connection;
			if (dualConn.getPrimary().isOpen()) {
				connection = dualConn.getPrimary();
			} else {
				connection = dualConn.getSecondary();
			}
		} 
		
		return connection;
	}

	
}
