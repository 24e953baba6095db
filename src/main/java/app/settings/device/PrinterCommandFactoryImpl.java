/*
 * Handler for CPCL and line-print connections. It wires DefaultFileTransfer to sendCommand and
 * LineWriter to writeCommand. Each call to getPrinter returns a new session that reads a single
 * status byte.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;

import app.printer.connection.Connection;
import printer.core.PrinterSession;

public class PrinterCommandFactoryImpl extends AbstractPrinterCommand
{
  public PrinterCommandFactoryImpl( Connection _connection, PrinterLanguage _language )
  {
    super( _connection );
    fileTransfer = new DefaultFileTransfer( _connection );
    writer = new LineWriter( _connection );
  }

  @Override
  public PrinterSession getPrinter() throws ConnectionException
  {
    return new ZplStatusCommand( connection );
  }
}
