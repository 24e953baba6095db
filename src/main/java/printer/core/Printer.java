package printer.core;

import printer.protocol.CommandSender;

import com.zebra.sdk.comm.ConnectionException;

/**
 * Интерфейс для работы с принтером Zebra.
 */
public interface Printer extends CommandSender, CommandWriter
{
	 /**
	  * Connection errors reach the caller as ConnectionException.
	  */
	 public PrinterSession getPrinter() throws ConnectionException;
}
