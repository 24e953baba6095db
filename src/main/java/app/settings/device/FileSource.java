package app.settings.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileSource implements SizedSource
{
	public File file = null;
	
	/**
	 * Creates a new FileSource for the given path. 
	 * @param fileName A string representing the file's name.
	 */
	public FileSource(String fileName)
	{
		file = new File(fileName);
	}
	
	@Override
	public int getSize() 
	{
		long length = file.length();
		return (int) length;
	}
	
	public InputStream openStream() throws IOException
	{
		InputStream inputStream;
		try 
		{
			inputStream = new FileInputStream(file);
		} 
		catch (FileNotFoundException e)
		{
			throw new IOException(e.getMessage());
		}
		
		return inputStream;
	}
}
