package printer.core;

import com.zebra.sdk.comm.ConnectionException;

/**
 * Интерфейс для работы с принтером Zebra.
 */
public interface CommandWriter
{
	/** Отправка произвольной команды на принтер. Ошибки соединения пробрасываются наружу. */
	void writeCommand(String command) throws ConnectionException;
}
