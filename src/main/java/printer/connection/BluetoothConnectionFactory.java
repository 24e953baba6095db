package printer.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zebra.sdk.comm.ConnectionChannel;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.util.UUID;

/**
 * A basic implementation of the ConnectionFactory interface that creates a BluetoothConnection.
 */
public class BluetoothConnectionFactory implements ConnectionFactory
{
	/**
	 * Default RFCOMM service UUID; the constructor swaps it only for the status channel.
	 */
	public String		strUUID	= "00001101-0000-1000-8000-00805F9B34FB";
	public String		address = null;

	
	/**
	 * Creates a factory for Bluetooth connections to the given device.
	 * 
	 * @param address		The device's Bluetooth address
	 * @param channel		The channel to use
	 */
	public BluetoothConnectionFactory(String address, ConnectionChannel channel)
	{
		this.address = address;
        // Every channel other than STATUS_CHANNEL keeps the default UUID.
        if (channel == ConnectionChannel.STATUS_CHANNEL)
            strUUID = "AEB33570-0B7B-11E3-8FFD-0800200C9A66";
	}
	
	@Override
  	public Connection openConnection()
  	{
		try
  		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  			// An invalid address fails here with an unchecked exception, not the IOException
  			// caught below.
  			BluetoothDevice device = adapter.getRemoteDevice(this.address);
  			UUID uuid = UUID.fromString(strUUID);
  			
  			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
  			
  			final Connection connection = new BluetoothConnection(socket);
  			try
  			{
  				connection.connect();
  			}
  			catch (IOException connectError)
  			{
  				try
  				{
  					socket.close();
  				}
  				catch (IOException ignored)
  				{
  				}
  				throw connectError;
  			}
  			
  			return connection;
  		}
  		catch (IOException e)
  		{
  			// openConnection declares no checked exceptions, so ConnectionException escapes
  			// undeclared and callers must still catch it.
  			throw sneakyThrow(new ConnectionException(e.getMessage()));
  		}
  	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
