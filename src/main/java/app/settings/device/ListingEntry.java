package app.settings.device;

import printer.core.NamedComponent;

public class ListingEntry extends NamedComponent 
{
	// Only the path is kept.
	public ListingEntry(String filePath, String fileName, String extension, long size) 
	{
    this.name = filePath;
	}
}
