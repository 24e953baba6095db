package printer.core;

import app.printer.connection.Connection;
import app.settings.device.CommandFactory;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

/**
 * Фабрика всех печатающих машин через которую идут все создания печатающих машин.
 */
public class PrinterFactory 
{
    /**
     * Delegates to CommandFactory.createDefaultHandler; connection and unknown-language errors
     * reach the caller unchanged.
     */
    public static Printer createPrinter(Connection connection)
    throws ConnectionException, ZebraPrinterLanguageUnknownException 
    {
    	return CommandFactory.createDefaultHandler(connection);
    }
}
