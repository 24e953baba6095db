package printer.filetransfer;

import app.printer.connection.Connection;
import app.settings.device.DirectoryEntry;
import app.settings.parse.JsonResponseCheck;
import com.fasterxml.jackson.core.type.TypeReference;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import lombok.SneakyThrows;
import printer.core.NamedComponent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * This class handles multipart message creation and sending.
 * Each file is added as a "files" part; the printer's JSON
 * response is parsed into a file list.
 */
public class MultipartUploader {

    public Connection connection;
    public List<FileEntry> files;

    public MultipartUploader(Connection connection, List<FileEntry> files) {
        this.connection = connection;
        this.files = files;
    }

    /**
     * Decodes the raw JSON response from the printer, and produces a list of
     * locally consumable values wrapped in a NamedComponent container.
     */
    public static List<NamedComponent> parseFileList(byte[] fileListBytes) throws ConnectionException {
        List<NamedComponent> fileList = new ArrayList<NamedComponent>();
        if (fileListBytes != null && fileListBytes.length > 0) {
            TypeReference<List<FileRecord>> fileRecordList =
                    new TypeReference<List<FileRecord>>() {};
            try {
                List<FileRecord> files =
                        ObjectMapperHolder.getMapper()
                                            .readValue(fileListBytes, fileRecordList);
                for(FileRecord file: files) {
                    FileNameParts fileParts = FileUtils.parseFileName(file.getPath());
                    DirectoryEntry directoryEntry = new DirectoryEntry(
                            fileParts.getPrefix() + ":",
                            fileParts.getBaseName(),
                            fileParts.getExtension() == null ? "" : fileParts.getExtension().substring(1),
                            file.getDate(), file.getSize()
                    );
                    fileList.add(directoryEntry);
                }
            } catch(IOException|ZebraIllegalArgumentException x) {
                throw new ConnectionException("Unable to parse file list response", x);
            }
        }
        return fileList;
    }

    /**
     * Uploads files to the remote printer filesystem.
     *
     * @param connection used for communication
     * @param files list of files to upload.
     * @return the file list parsed from the printer's response
     */
    public static List<NamedComponent> upload(Connection connection, List<FileEntry> files)
            throws ConnectionException {
        MultipartUploader uploader = new MultipartUploader(connection, files);
        return uploader.sendFiles();
    }

    /**
     * STRICT mode. Every file goes under the same part name "files" with its own name as filename.
     * The streams are only read later, when the entity is written.
     */
    public final HttpEntity buildEntity() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.STRICT);
        for (FileEntry file : files) {
            builder.addPart("files", new InputStreamBody(file.getStream(), file.getName()));
        }

        HttpEntity entity = builder.build();
        return entity;
    }

    /**
     * Blocks until the response is read, using the connection's own timeout and its currently
     * available byte count; the bytes go straight to parseFileList.
     */
    public final List<NamedComponent> readResponse() throws ConnectionException {
        // We're actively reading the entire response here (synchronously.)
        byte[] responseBytes = connection.transceiveUntil(
                "\r\n".getBytes(),
                connection.getTimeout(),
                connection.getAvailableBytes(),
                new JsonResponseCheck());

        return parseFileList(responseBytes);
    }


    /**
     * Order matters: the whole entity is written before any response is read.
     */
    public final List<NamedComponent> sendFiles() throws ConnectionException {
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("No files to send");
        }

        HttpEntity entity = buildEntity();
        writeEntity(entity);
        return readResponse();
    }


    /**
     * Writes "{}" followed by the multipart entity to the connection.
     */
    @SneakyThrows
    public final void writeEntity(HttpEntity entity) {
        // Use this output stream to issue a "write" directly to the connection object
        try {
            OutputStream outputStream = new ConnectionOutputStream(connection);

            // "{}" precedes the multipart body, the same leading text RetrieveHeaderSender writes.
            outputStream.write("{}".getBytes());
            // Write the entity to the output stream
            entity.writeTo(outputStream);
            // ConnectionOutputStream does not override flush, so this is the OutputStream no-op.
            outputStream.flush();
        } catch(IOException iox) {
            // IOException from the stream, including wrapped connection errors, is turned back
            // into ConnectionException.
            throw new ConnectionException(iox.getLocalizedMessage());
        }
    }

    /**
     * Output stream that forwards written bytes to the connection.
     */
    public class ConnectionOutputStream extends OutputStream
    {
        public Connection connection;

        public ConnectionOutputStream(Connection c)
        {
            connection = c;
        }

        /**
         * Single-byte writes always fail, so anything writing through this stream must use the
         * array overloads.
         */
        @Override
        public void write(int b) throws IOException {
            //We don't support this method...
            throw new IOException("Unsupported Operation");
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            try {
                // ConnectionException is wrapped as IOException to fit the OutputStream contract;
                // writeEntity unwraps it again.
                connection.write(buffer, offset, length);
            } catch(ConnectionException e) {
                throw new IOException(e.getLocalizedMessage());
            }
        }
    }
}
