/*
 * Writes files to a connection one after another. Each file is framed as its FileHeaders header,
 * then the stream's bytes until end of stream, then the trailer. A null or empty list throws
 * IllegalArgumentException before anything is written. A ConnectionException on one file stops all
 * the files after it.
 */
package printer.filetransfer;

import app.printer.connection.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.List;

public class FileSender {

    public Connection connection;
    public List<FileEntry> files;

    public FileSender(Connection connection, List<FileEntry> files) {
        this.connection = connection;
        this.files = files;
    }


    public static void send(Connection connection, List<FileEntry> files)
            throws ConnectionException {
        FileSender fileSender = new FileSender(connection, files);
        fileSender.sendAll();
    }

    public final void sendAll() throws ConnectionException {
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("No files to send");
        }
        for(FileEntry file: files) {
            sendFile(file);
        }

    }

    public final void sendFile(FileEntry file) throws ConnectionException {

            // getBytes uses the platform default charset.
            connection.write(FileHeaders.buildHeader(file).getBytes());
            FileUtils.writeStream(connection, file.getStream());
            connection.write(FileHeaders.trailerBytes());
    }

}
