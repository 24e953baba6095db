package printer.core;

import app.printer.connection.Connection;

import com.zebra.sdk.comm.ConnectionException;

import printer.connection.StringPayloadSource;
import printer.filetransfer.GetVarCommand;
import printer.filetransfer.StringUtils;

/**
 * Set-get-do commands: reads, writes and runs printer variables by name ("appl.name",
 * "device.languages", ...). A getvar reply is the value in double quotes.
 */
public class ZplCommands
{
	public static String getVarValue(String name, Connection connection) throws ConnectionException
	{
		byte[] reply = new StringPayloadSource(GetVarCommand.getVarCommand(name)).readAll(connection);
		return StringUtils.stripQuotes(new String(reply));
	}

	/** As getVarValue, with fallback for an empty reply. */
	public static String getVar(String name, String fallback, Connection connection) throws ConnectionException
	{
		String value = getVarValue(name, connection);
		return value.isEmpty() ? fallback : value;
	}

	/** The printer sends no reply to setvar. */
	public static void setVar(String name, String value, Connection connection) throws ConnectionException
	{
		connection.write(("! U1 setvar \"" + name + "\" \"" + value + "\"\r\n").getBytes());
	}

	public static String doCommand(String name, String value, Connection connection) throws ConnectionException
	{
		byte[] reply = new StringPayloadSource("! U1 do \"" + name + "\" \"" + value + "\"\r\n").readAll(connection);
		return StringUtils.stripQuotes(new String(reply));
	}
}
