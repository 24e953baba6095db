/*
 * Base printer handler that keeps one connection and passes commands to two helpers: sendCommand
 * goes to the CommandSender in fileTransfer, and writeCommand goes to the CommandWriter in writer.
 * A subclass must assign both fields before either method is called.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;

import app.printer.connection.Connection;
import printer.core.CommandWriter;
import printer.core.Printer;
import printer.protocol.CommandSender;

public abstract class AbstractPrinterCommand implements Printer
{
  public Connection connection = null;
  public CommandSender fileTransfer = null;
  public CommandWriter writer = null;

  public AbstractPrinterCommand( Connection connection )
  {
    this.connection = connection;
  }

  @Override
  public void sendCommand( String _command ) throws ConnectionException
  {
    fileTransfer.sendCommand( _command );
  }

  @Override
  public void writeCommand( String _command ) throws ConnectionException
  {
    writer.writeCommand( _command );
  }
}
