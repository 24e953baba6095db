/*
 * Command writer that adds CRLF to each command and writes its bytes to the connection, so "abc"
 * goes out as "abc\r\n". A null command writes nothing.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;

import app.printer.connection.Connection;
import printer.core.CommandWriter;

public class LineWriter implements CommandWriter
{
  public Connection connection = null;

  public LineWriter( Connection connection )
  {
    this.connection = connection;
  }

  @Override
  public void writeCommand( String _command ) throws ConnectionException
  {
    if( _command != null )
    {
      String commandToSend = _command + "\r\n";
      connection.write( commandToSend.getBytes() );
    }
  }
}
