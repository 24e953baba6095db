/*
 * Bundles a file's name and data stream with its printer metadata. The checksum, CRC16 and size
 * getters all read through metadata, so it must be set before they are called.
 */
package printer.filetransfer;

import com.zebra.sdk.util.internal.PrinterFileMetadata;

import java.io.InputStream;

public class FileEntry {

    public String name;
    public PrinterFileMetadata metadata;
    public InputStream stream;

    public String getChecksum() { return metadata.getCheckSum(); }
    public String getCrc16() { return metadata.getCrc16(); }
    public long getSize() { return metadata.getFileSize(); }
    public String getName() { return name; }
    public InputStream getStream() { return stream; }

}
