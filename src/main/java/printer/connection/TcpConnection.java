package printer.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A basic implementation of the Connection interface that uses TCP/IP to communicate with the printer.
 * Uses the native Java Socket to accomplish this.
 */
public class TcpConnection implements Connection
{
	/**
	 * Connect timeout in milliseconds, i.e. 15 s.
	 */
	private final static int TIMEOUT = 15000;

	public InetSocketAddress address;
	public Socket socket;

	
	public TcpConnection(String address, int tcpPort) throws UnknownHostException
	{
		// The host name is resolved here, so an unknown host fails in the constructor rather than
		// in connect().
		this.address = new InetSocketAddress(InetAddress.getByName(address), tcpPort);
		socket = new Socket();
	}

	
	public OutputStream getOutputStream()
	{
		try
		{
			return socket.getOutputStream();
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	
	public InputStream getInputStream()
	{
		try
		{
			return socket.getInputStream();
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	
	public void connect() throws IOException
	{
		if (socket.isConnected() || socket.isClosed())
		{
			socket.close();
			socket = new Socket();
		}

		// Waits at most TIMEOUT ms; no read timeout is set on the socket.
		socket.connect(address, TIMEOUT);
	}

	
	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
