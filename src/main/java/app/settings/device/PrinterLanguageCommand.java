/*
 * Writes the bytes of DriveListParser.nameMarker to the held connection each time sendCommand is
 * called, without reading any reply.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;

import app.printer.connection.Connection;
import printer.filetransfer.DriveListParser;

public class PrinterLanguageCommand
{
  public Connection connection = null;

  public PrinterLanguageCommand( Connection _connection, PrinterLanguage _language )
  {
    connection = _connection;
  }

  public void sendCommand() throws ConnectionException
  {
    connection.write( DriveListParser.nameMarker.getBytes() );
  }

}
