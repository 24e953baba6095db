/*
 * Printer session that reads a delimited status reply and maps its fields to flags. fetchRawStatus
 * sends DriveListParser.driveListPrefix and reads the whole reply. fetchFields requires an STX
 * byte, turns each delimiter byte into a comma, drops non-printable bytes and splits the text into
 * at least 25 fields. configure then reads fixed field positions. A subclass can override
 * fetchRawStatus, indexOfStx and getDelimiter to reuse this parsing over another request, as
 * HostStatusCommand does.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZplPrintMode;

import app.printer.connection.Connection;
import printer.connection.StringPayloadSource;
import printer.core.PrinterSession;
import printer.filetransfer.DriveListParser;
import printer.filetransfer.StringUtils;

public class ZplStatusReader extends PrinterSession
{
  public ZplStatusReader( Connection connection ) throws ConnectionException
  {
    super( connection );
  }

  /**
   * The character is upper-cased first, so 'k' and 'K' both map to KIOSK. Digits '0' to '9' map in
   * order from REWIND to RFID, and any other character maps to UNKNOWN.
   */
  public static ZplPrintMode toPrintMode( char modeValue )
  {
    ZplPrintMode value;

    switch ( String.valueOf(modeValue).toUpperCase().charAt(0) )
    {
      case '0': value = ZplPrintMode.REWIND; break;
      case '1': value = ZplPrintMode.PEEL_OFF; break;
      case '2': value = ZplPrintMode.TEAR_OFF; break;
      case '3': value = ZplPrintMode.CUTTER; break;
      case '4': value = ZplPrintMode.APPLICATOR; break;
      case '5': value = ZplPrintMode.DELAYED_CUT; break;
      case '6': value = ZplPrintMode.LINERLESS_PEEL; break;
      case '7': value = ZplPrintMode.LINERLESS_REWIND; break;
      case '8': value = ZplPrintMode.PARTIAL_CUTTER; break;
      case '9': value = ZplPrintMode.RFID; break;
      case 'K': value = ZplPrintMode.KIOSK; break;
      default:  value = ZplPrintMode.UNKNOWN;
    }

    return value;
  }

  @Override
  public void configure() throws ConnectionException
  {
    final String[] statusString = fetchFields();

    final int EXT_ERROR = 20;
    final int EXT_PRINTER_STATE = 4;

    // These fields are only parsed; their values are not kept.
    Integer.parseInt(statusString[EXT_ERROR]);
    // A non-numeric value in these fields still makes configure throw NumberFormatException.
    Integer.parseInt(statusString[EXT_PRINTER_STATE]);
    statusString[7].equals("1");
    statusString[10].equals("1");

    final int PRINTER_MODEL = 3;
    final int PAPER_OUT = 1;
    final int MEDIA_OUT = 14;
    final int HEAD_UP = 15;
    final int TEMP_HIGH_LOW = 17;

    // Flags come from fixed positions: field 14 gives headOpen, 11 supportsStatus, 1 paperOut, 15
    // fixedMode, 5 duplex and 2 paused. Each is true only when its text is exactly "1".
    headOpen = statusString[MEDIA_OUT].equals("1");
    supportsStatus = statusString[11].equals("1");
    paperOut = statusString[PAPER_OUT].equals("1");
    fixedMode = statusString[HEAD_UP].equals("1");
    duplex = statusString[5].equals("1");
    paused = statusString[2].equals("1");
    // Field 3 must be numeric and field 17 must be non-empty. The print mode worked out from field
    // 17 is not stored.
    Integer.parseInt(statusString[PRINTER_MODEL]);
    toPrintMode(statusString[TEMP_HIGH_LOW].charAt(0));
  }

  /**
   * Returns the index of the first byte with value 2, or the array length when there is none. For
   * example {0x41, 0x02} gives 1, and {0x41} also gives 1, which equals the length and so means
   * "not found".
   */
  public int indexOfStx( byte[] statusBytes )
  {
    int stx = 0;
    while( stx < statusBytes.length && statusBytes[stx] != 2 )
    {
        stx++;
    }
    return stx;
  }

  public byte getDelimiter()
  {
    // Byte 3 separates fields in the raw reply.
    return 3;
  }

  public String[] fetchFields() throws ConnectionException
  {
    byte[] statusBytes = fetchRawStatus();
    StringBuffer sb = new StringBuffer();

    if( statusBytes != null )
    {
      // A reply with no STX is rejected. The scan below still starts at index 0, so printable
      // bytes before the STX are kept.
      if( indexOfStx( statusBytes ) == statusBytes.length )
      {
        throw new ConnectionException("Malformed status response - unable to determine printer status");
      }

      byte delimiter = getDelimiter();
      for( int nIndex=0; nIndex<statusBytes.length; nIndex++ )
      {
        // The delimiter is replaced before the printable filter, so it survives as a comma. Bytes
        // outside 32 to 126, including STX, are dropped; for example STX '0' ETX STX '1' ETX
        // becomes "0,1,".
        if( statusBytes[nIndex] == delimiter )
        {
          statusBytes[nIndex] = ',';
        }

        if( statusBytes[nIndex] > 31 && statusBytes[nIndex] < 127 )
        {
          sb.append( String.valueOf( (char)statusBytes[nIndex] ) );
        }
      }
    }
    String[] parts = new String[0];
    // A null reply, or one with no printable bytes, gives an empty array without error. Any other
    // reply must split into at least 25 parts.
    if( sb.length() >= 1 )
    {
      parts = StringUtils.splitString( sb.toString(), "," );
      if( parts.length < 25 )
      {
        throw new ConnectionException("Malformed status response - unable to determine printer status");
      }
    }
    return parts;
  }

  public byte[] fetchRawStatus() throws ConnectionException
  {
    StringPayloadSource ps = new StringPayloadSource( DriveListParser.driveListPrefix );
    return ps.readAll( connection );
  }
}
