/*
 * Command writer that sends each non-null command's bytes exactly as given, with no line ending
 * added. writeTerminator writes DriveListParser.fileMarker on its own, so the caller decides when
 * that marker follows its commands.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;

import app.printer.connection.Connection;
import printer.core.CommandWriter;
import printer.filetransfer.DriveListParser;

public class RawWriter implements CommandWriter
{
  public Connection connection = null;

  public RawWriter( Connection connection )
  {
    this.connection = connection;
  }

  public void writeTerminator() throws ConnectionException
  {
    connection.write( DriveListParser.fileMarker.getBytes() );
  }

  @Override
  public void writeCommand( String _command ) throws ConnectionException
  {
    if( _command != null )
    {
      connection.write( _command.getBytes() );
    }
  }
}
