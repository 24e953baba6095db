package printer.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * A basic implementation of the Connection interface that uses bluetooth to communicate with the printer.
 * Uses the native Android BluetoothSocket to accomplish this. 
 */
public class BluetoothConnection implements Connection
{
	public BluetoothSocket socket;
	
	
	public BluetoothConnection(BluetoothSocket socket)
	{
		this.socket = socket;
	}

	
	@Override
	public OutputStream getOutputStream()
	{
		try
		{
			return socket.getOutputStream();
		}
		catch (IOException e)
		{
			// Stream errors are rethrown as an undeclared IOException.
			throw sneakyThrow(e);
		}
	}

	
	@Override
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

	
	/**
	 * Blocks until connected. After 35 s a watchdog closes the socket, which makes socket.connect
	 * fail, and then removes the bond.
	 */
	@Override
	public void connect() throws IOException
	{
		// If connecting takes too long, close the socket and drop the bond
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				try
				{
					BluetoothDevice device = socket.getRemoteDevice();
					close();
					removeBond(device);
				}
				catch (Exception e)
				{
					// close() rethrows the socket's IOException unchecked
					if (!(e instanceof IOException))
						throw e;
					System.out.println("Exception Thrown during runnable: " + e.getMessage());
					e.printStackTrace();
				}
			}
		};
		
		// The main looper lets the watchdog run even when the calling thread has no Looper.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(runnable, 35000);
		
		try
		{
			socket.connect();
		}
		finally
		{
			// Cancels the watchdog whether the connect succeeded or threw.
			handler.removeCallbacks(runnable);
		}
	}

	
	@Override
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
	
	
	/**
	 * Invoked by reflection; any failure, including a missing method, is only printed.
	 */
	public final void removeBond(BluetoothDevice device)
	{
		try
		{
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
