package app.settings.device;

import printer.core.NamedComponent;

/** An element returned by a directory listing. Only the volume is kept. */
public class DirectoryEntry extends NamedComponent
{
    public DirectoryEntry(String volume, String fileName, String extension, long size) 
    {
        this.name = volume;
    }

    public DirectoryEntry(String volume, String fileName, String extension, long size, long timestamp)
    {
        this.name = volume;
    }

}
