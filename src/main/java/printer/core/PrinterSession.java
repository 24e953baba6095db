package printer.core;

import app.printer.connection.Connection;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZplPrintMode;

/**
 * Состояние печатающей машины.
 */
public abstract class PrinterSession
{
	/** Соединение с печатающей машиной */
	public Connection connection;
	
	public boolean 
	/** Машина проинициализирована */
	initialized 	= false,
	paused = false,
	paperOut		= false,
	fixedMode 		= false,
	duplex 			= false,
	supportsStatus	= false,
	/** Истина, если ни один из остальных флагов не установлен */
	readyToPrint	= false,
	headOpen		= false;
	

	/**
	 * configure() runs inside this constructor, before subclass field initializers and constructor
	 * bodies.
	 */
	public PrinterSession(Connection connection) throws ConnectionException
	{
		this.connection = connection;
		
		ZplPrintMode printMode = ZplPrintMode.UNKNOWN;
		ensureInitialized();		
	}
	
	public final void ensureInitialized() throws ConnectionException
	{
		if (initialized)
			return;

		// initialized is set only after configure() returns, so an exception leaves it false and a
		// later call retries.
		configure();
		initialized = true;
		
		// Non-short-circuit & evaluates every flag; readyToPrint is true only when configure() set none
		// of them.
		readyToPrint = !paused & !paperOut & !duplex & !supportsStatus & !headOpen & !fixedMode;
	}
	
    /**
     * Считывает настройки машины; вызывается один раз при инициализации.
     */
    public abstract void configure() throws ConnectionException;
}
