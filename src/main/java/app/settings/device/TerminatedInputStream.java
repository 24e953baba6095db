/*
 * Input stream over a printer connection that ends when a terminator string has been seen or no
 * byte arrives within the timeout. read pulls one byte at a time and passes it to onByteRead.
 * appendChar then keeps a sliding window as long as the terminator and sets done on a match, after
 * which read returns -1. Subclasses either supply the terminator or discover it in the data.
 */
package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;

import app.printer.connection.Connection;
import printer.filetransfer.Delay;

import java.io.IOException;
import java.io.InputStream;

public abstract class TerminatedInputStream extends InputStream
{
  public Connection connection = null;
  
  public long lastReadTime = 0L;
  
  public StringBuffer buffer = null;
  
  public boolean done = false;
  
  public long timeout = 0L;
  
  public String terminator = null;
  
  public TerminatedInputStream( Connection connection, long timeout )
  {
    this.connection = connection;
    this.timeout = timeout;
    terminator = null;
    buffer = new StringBuffer();
    lastReadTime = System.currentTimeMillis();
  }

  public abstract void onByteRead( int byteRead );
  
	/**
	 * Bytes are recorded only once a terminator exists. With terminator "END", a window of "xEN"
	 * plus 'D' drops the 'x' and becomes "END", which sets done.
	 */
	public final void appendChar(char c) 
	{
		if(terminator != null )    	  
		{	      	      
			if (buffer.length() >= terminator.length()) 
			{
				buffer.deleteCharAt(0);	
			}
			buffer.append(c);
			if (terminator.equals(buffer.toString()) == true) 
			{
				done = true;
			}
		}
	}

  @Override
  public int read() throws IOException
  {
    if( done )
    {
      return -1;
    }

    try
    {
      int byteRead;
      long elapsed;
      // While no byte is available, the loop pauses 50 ms and tries again. elapsed is measured
      // from the last byte received, so the timeout restarts with every byte. Once it runs out, -1
      // is returned without setting done.
      do
      {
        byteRead = connection.readChar();
        elapsed = System.currentTimeMillis() - lastReadTime;

        if( byteRead != -1 )
        {
          lastReadTime = System.currentTimeMillis();
          onByteRead( byteRead );
          appendChar( (char)byteRead );
        }
        else
        {
          Delay.pause( 50L );
        }
      }
      while( byteRead == -1 && elapsed < timeout );
      // The byte that completes the terminator is still returned; only the next call returns -1.
      return byteRead;
    }
    catch( ConnectionException ce )
    {
      throw new IOException( ce.getLocalizedMessage() );
    }
  }
}
