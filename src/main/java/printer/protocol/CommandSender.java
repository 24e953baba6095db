package printer.protocol;

import com.zebra.sdk.comm.ConnectionException;

/**
 * Отправка команд на принтер.
 */
public interface CommandSender 
{
    /** Отправка произвольной команды на принтер. Ошибки соединения пробрасываются наружу. */
    void sendCommand(String command) throws ConnectionException;
}
