package app.settings.device;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;

import app.printer.connection.Connection;
import printer.core.ZplCommands;
import printer.filetransfer.FileUtils;
import printer.protocol.CommandSender;
import printer.protocol.ProgressListener;
import printer.protocol.impl.NoOpProgressListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractFileTransfer implements CommandSender
{
  /** Connection used to transfer and list files */		
  public Connection connection = null;
  
  /**
   * Create a new AbstractFileTransfer instance.
   * @param connection The connection to use for the file transfer.
   */
  public AbstractFileTransfer(Connection connection)
  {
    this.connection = connection;
  }

  @Override
  public void sendCommand( String _command ) throws ConnectionException
  {
    byte[] bytes = _command.getBytes();
    InputStream inputStream = new ByteArrayInputStream( bytes );
    try
    {
      FileUtils.writeChunked( connection, new NoOpProgressListener(), inputStream, bytes.length );
      inputStream.close();
    }
    catch( IOException e )
    {
      throw new ConnectionException( e.getMessage() );
    }
  }

  /**
   * Parses a string representing a list of files into a FileList.
   * @param fileList A string representing a directory listing.
   * @return A FileList representing the entries in the fileList.
   */
  public FileList parseFileList(String fileList) throws ZebraIllegalArgumentException 
  {
    if( fileList == null ) 
    {
      throw new ZebraIllegalArgumentException( "No files found." );
    }
    
    FileList parsedList = new FileList();

    if( fileList.contains( "DIR" ) )
    {
      // Example: "*           R:FFFI00~9.FNT             1493"
      final Pattern fileInfo = Pattern.compile("\\*\\s+([^\\s]+\\:)([^\\s]+)\\.([^\\s]+)\\s+(\\d+)", Pattern.MULTILINE );
      Matcher m = fileInfo.matcher(fileList);
      while (m.find()) 
      {
        parsedList.add(new DirectoryEntry(m.group(1), m.group(2), m.group(3), Long.parseLong(m.group(4))));
      }
    }
    else if( fileList.contains( "Directory" ) )
    {
      // Example: "        FFFI00~9 .FNT               1493"          
      final Pattern fileInfo = Pattern.compile("\\s+([^\\s]+)\\s+\\.([^\\s]+)\\s+(\\d+)", Pattern.MULTILINE );
      Matcher m = fileInfo.matcher(fileList);
      while (m.find()) 
      {
        parsedList.add(new DirectoryEntry("", m.group(1), m.group(2), Long.parseLong(m.group(3))));
      }
    }
    else
    {
      throw new ZebraIllegalArgumentException( "No files found." );
    }
    
    return parsedList;
  }
  
  public SizedSource createSource(String filename) 
  {
    return new FileSource(filename);
  }
  
 /**
  * List files on the printer
  * @return List of files on the printer.
  */
 public FileList listFiles() throws ConnectionException, ZebraIllegalArgumentException 
 {
   return parseFileList( ZplCommands.getVar( "file.dir", "", connection ) );
 }


  
  /**
	 * Sends a chosen file to the printer.
	 * @param filePath A string representing the chosen file.
	 * @param progressListener A ProgressListener object used to retrieve progress information when sending the file.
	 * @throws ConnectionException if the file cannot be read or sent
	 */
	public void retrieveFile(String filePath, ProgressListener progressListener) throws ConnectionException {
		SizedSource source = createSource( filePath );
    InputStream inputStream = null;
		try 
		{
      inputStream = ((FileSource)source).openStream();
			int size = source.getSize();
			
			FileUtils.writeChunked(connection, progressListener, inputStream, size);				
		} 
		catch (IOException e) 
		{
			throw new ConnectionException(e.getMessage());
		}
    finally
    {
      if( inputStream != null )
      {
        try
        {
          inputStream.close();
        }
        catch( IOException e )
        {}
      }
    }
	}
}
