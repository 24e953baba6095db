/*
 * Binds one connection to the parent command, a drive-listing parser and a raw writer, and returns
 * a new ZplStatusReader over it on each getPrinter call.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;

import app.printer.connection.Connection;
import printer.core.PrinterSession;

public class SettingsConnection extends AbstractPrinterCommand {

	public SettingsConnection(Connection dualConn) {
		super(dualConn);
		fileTransfer = new DriveListingParser(dualConn);
		writer = new RawWriter(dualConn);
	}
	
	@Override
	public PrinterSession getPrinter() throws ConnectionException {
		return new ZplStatusReader(this.connection);
	}
	
	
}
