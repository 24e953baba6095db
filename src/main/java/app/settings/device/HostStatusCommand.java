/*
 * Reads host status through a JSON request and hands the text to the inherited field parser.
 * fetchRawStatus sends {"device.host_status":null} and reads until JsonResponseCheck accepts the
 * reply, then takes out the status string. indexOfStx returns 0 and the delimiter is a newline, so
 * fetchFields reads from the first byte and turns each line break into a comma.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.util.Map;

import app.printer.connection.Connection;
import printer.filetransfer.StringUtils;
import app.settings.parse.JsonResponseCheck;

public class HostStatusCommand extends ZplStatusReader
{
  public HostStatusCommand( Connection _connection ) throws ConnectionException
  {
    super( _connection );
  }

  @Override
  public int indexOfStx( byte[] bytes )
  {
    return 0;
  }

  @Override
  public byte getDelimiter()
  {
    return (byte)'\n';
  }

  @Override
  public byte[] fetchRawStatus() throws ConnectionException
  {
    String hostInfoJsonRequest = "{}{\"device.host_status\":null}";
    JsonResponseCheck responseCheck = new JsonResponseCheck();
    byte[] statusBytes = connection.transceiveUntil( hostInfoJsonRequest.getBytes(),
                                                      connection.getTimeout(),
                                                      connection.getAvailableBytes(),
                                                      responseCheck );
    // An empty reply is rejected before any parsing is tried.
    if( statusBytes.length <= 0 )
    {
      throw new ConnectionException("Malformed status response - unable to determine printer status");
    }
    return parseHostStatus( new String( statusBytes ) );
  }

  public final byte[] parseHostStatus( String _result ) throws ConnectionException
  {
    try
    {
      // A reply that is not a map, lacks the key, or holds a non-string value produces the same
      // malformed-status exception.
      Map<?, ?> rawStatusMap = StringUtils.parseStringMap( _result );
      // Turn escaped CR/LF sequences into newlines so the fields split correctly.
      String rawStatus = ((String) rawStatusMap.get("device.host_status")).replaceAll("\\\\r\\\\n", "\n");
      return rawStatus.getBytes();
    }
    catch( Exception ex )
    {
      throw new ConnectionException("Malformed status response - unable to determine printer status");
    }
  }
}
