package printer.filetransfer;

/**
 * One file of the printer's JSON file list, as Jackson reads it.
 */
public class FileRecord {

    public String path;
    public long date;
    public long size;

    public String getPath() { return path; }
    public long getDate() { return date; }
    public long getSize() { return size; }

}
