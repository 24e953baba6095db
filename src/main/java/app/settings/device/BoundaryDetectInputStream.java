/*
 * Terminated stream that finds its terminator in the data itself. It buffers the first 99 bytes it
 * reads. On each later byte, while no terminator is set, it searches that buffer for a leading
 * "--token" line.
 */
package app.settings.device;

import app.printer.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoundaryDetectInputStream extends TerminatedInputStream
{
  public long count = 0;
  
  public ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
   
  public BoundaryDetectInputStream( Connection connection, long timeout )
  {
    super( connection, timeout );
  }
  
  @Override
  public void onByteRead( int byteRead )
  {
    ++count;
    if( count < 100 )
    {
      buffer2.write( byteRead );
    }
    else
    {
      if( terminator == null )
      {
        // For example, a buffer that starts "  --abc\r\n" yields the terminator "--abc--\r\n". The
        // token may not contain whitespace, '|', '^' or '-'.
        final Pattern pattern = Pattern.compile("^[\\s]*--([^\\s|^-]+)\\r\\n" );
        Matcher m = pattern.matcher( buffer2.toString() );
        if( m.find() )
        {
          terminator = String.format( "--%s--\r\n", m.group(1) );
        }
      }
    }
  }
}
