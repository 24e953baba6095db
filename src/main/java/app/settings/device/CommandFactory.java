/*
 * Chooses a printer handler for a connection from the application name the printer reports.
 * detectLanguage resolves the connection and requires it to be open. It reads "appl.name" and
 * reports CPCL when the name starts with any of the given prefixes, otherwise ZPL. newHandler then
 * maps CPCL or line-print to PrinterCommandFactoryImpl and every other language to
 * SettingsConnection. createDefaultHandler runs the same steps with the prefixes in
 * ControlCodes.codes.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import app.printer.connection.Connection;
import printer.core.Printer;
import printer.core.ZplCommands;
import printer.filetransfer.ControlCodes;
import printer.filetransfer.StringUtils;
import app.settings.parse.ConnectionResolver;

public class CommandFactory
{
  public static Printer createDefaultHandler( Connection connection ) throws ConnectionException, ZebraPrinterLanguageUnknownException
  {
    return createHandlerFor( ControlCodes.codes, connection );
  }

  public static Printer createHandler( PrinterLanguage _language, Connection _connection )
  {
    return newHandler( _connection, _language );
  }

  public static Printer createHandlerFor( final String[] prefixes, Connection connection ) throws ConnectionException, ZebraPrinterLanguageUnknownException
  {
    PrinterLanguage printerLanguage = detectLanguage( connection, prefixes );
    return createHandler( printerLanguage, connection );
  }

  public static PrinterLanguage detectLanguage( Connection connectepcl, final String[] prefixes ) throws ConnectionException, ZebraPrinterLanguageUnknownException
  {
    PrinterLanguage rv = PrinterLanguage.ZPL;
    Connection connection = ConnectionResolver.resolve( connectepcl );

    if (!connection.isOpen())
    {
      throw new ConnectionException("Connection is not open.");
    }
    String applicationName = getApplicationName( connection );
    // An empty name after all retries means the language cannot be told. The method throws here
    // rather than falling back to ZPL.
    if( applicationName.length() == 0 )
    {
      throw new ZebraPrinterLanguageUnknownException("");
    }
    // Application names matching one of the prefixes are treated as CPCL.
    if(StringUtils.startsWithAny( prefixes, applicationName ))
    {
      rv = PrinterLanguage.CPCL;
    }
    return rv;
  }

  /**
   * Polls up to 10 times until a non-empty value comes back, then always queries once more and
   * prefers that final answer if it is non-empty. For example, replies "", "", "X" stop the loop
   * after three tries. If the extra query then returns "", "X" is returned, so there are at most
   * 11 queries in all.
   */
  public static String getApplicationName( Connection _connection ) throws ConnectionException
  {
    String name = "";
    int attempts = 0;
    while( name.length() == 0 && attempts < 10 )
    {
      name = ZplCommands.getVarValue( "appl.name", _connection );
      attempts++;
    }
    String lastName = ZplCommands.getVarValue( "appl.name", _connection );
    return lastName.length() > 0 ? lastName : name;
  }

  public static Printer newHandler( Connection connection, PrinterLanguage _language )
  {
    // LINE_PRINT shares the CPCL branch. detectLanguage itself only yields ZPL or CPCL, so
    // LINE_PRINT arrives here only through a direct call to createHandler.
    return _language == PrinterLanguage.CPCL || _language == PrinterLanguage.LINE_PRINT ? new PrinterCommandFactoryImpl( connection, _language ) : new SettingsConnection( connection );
  }
}
