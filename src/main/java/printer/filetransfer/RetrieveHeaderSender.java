/*
 * Writes one retrieve request for a named file and reads nothing back. send creates an instance
 * and calls validateName. validateName throws IllegalArgumentException for a null or empty name,
 * and otherwise calls writeHeader. writeHeader formats a multipart-style block with a fresh random
 * boundary and writes it.
 */
package printer.filetransfer;

import app.printer.connection.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.UUID;

/**
 * Writes a multipart "retrieve" request for a single file to the connection.
 */
public class RetrieveHeaderSender {

    public Connection connection;
    public String fileName;

    public RetrieveHeaderSender(Connection connection, String fileName) {
        this.connection = connection;
        this.fileName = fileName;
    }

    /**
     * Attempts to send a request for the file to the printer.
     */
    public static void send(Connection connection, String fileName)
            throws ConnectionException {
        RetrieveHeaderSender headerSender = new RetrieveHeaderSender(connection, fileName);
        headerSender.validateName();
    }

    /**
     * A UUID string is 36 characters long. Its hyphens become Z, doubling it gives 72 characters,
     * and the first 65 are kept, so every boundary is 65 characters of hex digits and Z.
     */
    public final String createBoundary() {
        UUID uniqueKey = UUID.randomUUID();
        String boundary = uniqueKey.toString();
        boundary = boundary.replaceAll("\\-|\\{|\\}", "Z");
        boundary = boundary + boundary;
        return boundary.substring(0, 65);
    }
    public final void validateName() throws ConnectionException {
        if (fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("No file name specified");
        }


        writeHeader();
    }

    public final void writeHeader() throws ConnectionException {
        String boundary = createBoundary();

        // The block starts with "{}", then the opening boundary and part headers. The part body is
        // empty and the closing boundary follows. fileName is inserted exactly as given.
        String header = String.format("{}--%s\r\n" +
                        "Content-Disposition: filename=\"%s\"; action=\"retrieve\"\r\n" +
                        "Content-Type: application/octet-stream\r\n" +
                        "Content-Transfer-Encoding: binary\r\n" +
                        "\r\n\r\n" +
                        "--%s--\r\n\r\n",
                boundary, fileName, boundary);

        connection.write(header.getBytes());
    }

}
