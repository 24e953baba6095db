/*
 * Provides the file-name parsing used by the header and path builders, and two ways of copying a
 * stream onto an open connection. Both copy methods check that the connection is open first and
 * read in 4096-byte blocks. I/O failures are turned into ConnectionException, keeping only the
 * message.
 */
package printer.filetransfer;

import app.printer.connection.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import lombok.SneakyThrows;
import printer.protocol.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

    /**
     * The pattern has an optional letters-only drive prefix ending in a colon, a base name with no
     * dot or colon, and an optional dot followed by up to three non-dot characters. "E:LABEL.ZPL"
     * gives "E", "LABEL" and ".ZPL"; "LABEL" gives a null prefix and a null extension; "A.B.C" is
     * rejected. The extension keeps its dot.
     */
    public static FileNameParts parseFileName (String fileName) throws ZebraIllegalArgumentException {

         // this regex breaks up file names and extensions and previx with drive letter

        Pattern filenameStringRegex = Pattern.compile("^(([A-Za-z]+):)?([^.:]+)(\\.[^.]{0,3})?$");


        if (fileName == null || fileName.length() <= 0) {
            throw new ZebraIllegalArgumentException("Incorrect file name : ");
        }
        Matcher itsRegex = filenameStringRegex.matcher(fileName);
        if (!itsRegex.matches()) {
            throw new ZebraIllegalArgumentException("Incorrect file name : " + fileName);
        }

        String prefix = itsRegex.group(2);
        // The base name can't contain a dot, so sanitizing only cuts it to 16 characters and turns
        // spaces into underscores.
        String baseName = sanitizeName(itsRegex.group(3));
        String extension = itsRegex.group(4);
        return new FileNameParts(prefix, baseName, extension);
    }

    @SneakyThrows
    public static void writeChunked(Connection connection, ProgressListener listener, InputStream inputStream, int size) {

        if (!connection.isOpen()) {
            throw new ConnectionException("Connection is not open.");
        }

        try {
            int CHUNK_SIZE = 0x1000;
            int bytesRemaining = size;
            while (bytesRemaining > 0) {
                try {
                    int bytesToWriteThisLoop = (CHUNK_SIZE > bytesRemaining) ? bytesRemaining : CHUNK_SIZE;
                    byte[] toWrite = new byte[bytesToWriteThisLoop];
                    int read = inputStream.read(toWrite);
                    if (read < 0) {
                        throw new ConnectionException("Stream ended before " + size + " bytes were read.");
                    }
                    connection.write(toWrite, 0, read);

                    bytesRemaining = bytesRemaining - read;


                    listener.onProgress(size - bytesRemaining, size);

                } catch (IOException e) {
                    throw new ConnectionException(e.getMessage());
                }
            }
        } finally {

        }

    }


    /**
     * Copies until read returns -1 or 0, so there is no length limit. The input stream is not
     * closed here.
     */
    public static void writeStream(Connection connection, InputStream inputStream)
            throws ConnectionException {

        if (!connection.isOpen()) {
            throw new ConnectionException("Connection is not open.");
        }

        try {

            int read;
            byte[] buffer = new byte[0x1000];
            while (true) {
                read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                connection.write(buffer, 0, read);
            }

        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());

        } finally {

        }
    }


    /**
     * Keeps at most 16 base characters plus an extension of up to four characters including its
     * dot, then replaces spaces with underscores.
     */
    public static String sanitizeName(String name) {
        name = StringUtils.truncateBaseName(name);
        name = name.replace(" ", "_");
        return name;
    }


}
