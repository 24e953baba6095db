/*
 * Status session that sends ControlCodes.escapeSequence, requires a reply of exactly one byte, and
 * sets flags from that byte's bits.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZplPrintMode;

import app.printer.connection.Connection;
import printer.connection.StringPayloadSource;
import printer.core.PrinterSession;
import printer.filetransfer.ControlCodes;

public class ZplStatusCommand extends PrinterSession
{
  public ZplStatusCommand( Connection _connection ) throws ConnectionException
  {
    super( _connection );
  }

  @Override
  public void configure() throws ConnectionException
  {
    StringPayloadSource ps = new StringPayloadSource(ControlCodes.escapeSequence);
    byte[] statusBytes = ps.readAll( connection );

    if( statusBytes.length != 1 )
    {
      throw new ConnectionException("Malformed status response - unable to determine printer status (received " + statusBytes.length + " bytes)");
    }
    // Bit 0x4 means head open and bit 0x2 means paper out. A byte of 0x06 sets both, while 0x02
    // sets only paperOut. The other flags are always false here.
    headOpen = (statusBytes[0] & 0x4) == 0x4;
    supportsStatus = false;
    paperOut = (statusBytes[0] & 0x2) == 0x2;
    fixedMode = false;
    duplex = false;
    paused = false;
    ZplPrintMode currentMode = ZplPrintMode.UNKNOWN;
  }
}
