/*
 * Builds the text that frames each file written by FileSender. The header has five CRLF-terminated
 * lines: a CRC header chosen by drive prefix, the CRC16, the short name, the size as upper-case
 * hex, and the checksum. The trailer is two CRLF pairs that follow the raw file bytes.
 */
package printer.filetransfer;

import com.zebra.sdk.device.ZebraIllegalArgumentException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileHeaders {

    /**
     * Lookups are exact and case-sensitive and carry no dot: "ZPL" matches, but "zpl" and ".ZPL"
     * do not.
     */
    public final static Set<String> knownExtensions = new HashSet<>(
            Arrays.asList( "FNT", "ZPL", "GRF", "DAT", "STO", "PNG" ));

    /**
     * The base name is kept to at most 16 characters and the prefix and extension are reused. A
     * name that parseFileName rejects gives "" instead of an exception.
     */
    public static String shortName(String filename) {
        String shortName = "";
        try {
            FileNameParts nameParts = FileUtils.parseFileName(filename);

            int endIndex = (nameParts.getBaseName().length() <= 16 ? nameParts.getBaseName().length() : 16);
            String shortPrefix = nameParts.getBaseName().substring(0, endIndex);
            shortName = new FileNameParts(nameParts.getPrefix(), shortPrefix, nameParts.getExtension()).toString();
        } catch (ZebraIllegalArgumentException e) {
            shortName = "";
        }
        return shortName;
    }

        public static String buildHeader(FileEntry file) {
            String crcHeader = crcHeader(file.getName());
            String shortName = shortName(file.getName());
            // The zeros go before the input, so size 1000 gives "3e8", then "000003E8". Sizes
            // needing more than 8 hex digits are left unpadded.
            String portedLength = StringUtils.padString(8, "0",
                    Long.toHexString(file.getSize()), true).toUpperCase();

            StringBuilder sb = new StringBuilder();
            sb.append(crcHeader)
                    .append("\r\n")
                    .append(file.getCrc16())
                    .append("\r\n")
                    .append(shortName)
                    .append("\r\n")
                    .append(portedLength)
                    .append("\r\n")
                    .append(file.getChecksum())
                    .append("\r\n");
            return sb.toString();
        }

        public static byte[] trailerBytes() {
        return "\r\n\r\n".getBytes();
    }

    /**
     * A drive prefix starting with R in either case, such as "r:LOGO.GRF", selects the alternate
     * header. No prefix, or an unparseable name, keeps the default.
     */
    public static String crcHeader(String fileName) {
        String cisdfHeader = "! CISDFCRC16";
        try {
            FileNameParts fileNameParts = FileUtils.parseFileName(fileName);
            String prefix = fileNameParts.getPrefix();
            if (prefix != null && prefix.toUpperCase().startsWith("R")) {
                cisdfHeader = "! CISDFRCRC16";
            }
        } catch (ZebraIllegalArgumentException e) {
            return cisdfHeader;
        }
        return cisdfHeader;
    }

    public static boolean isKnownExtension(String extension) {
        return knownExtensions.contains(extension);
    }

}
