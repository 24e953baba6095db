/*
 * Builds a framed file-path command for the printer and turns drive-list responses into DriveInfo
 * objects. parseDriveJson reads a JSON response and parseDriveText reads a plain-text response.
 * Both map each drive's type description to a DriveType. buildFilePath checks the name through
 * FileUtils.parseFileName, which also sanitizes the base name, and then frames it with the
 * raw-byte prefix and separator constants declared here. The constants are built from raw bytes
 * using the platform default charset and are shared statically.
 */
package printer.filetransfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.DriveType;
import lombok.SneakyThrows;
import printer.core.DriveInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveListParser {

    /**
     * prefix and separator are the framing bytes that buildFilePath puts between its fixed text
     * fields.
     */
    public static final String prefix = new String(new byte[]{ (byte) 0x1E });
    private static final String um = new String(new byte[]{ (byte) 0x10 });
    public static final String separator = new String(new byte[]{ (byte) 0x1F });
    public static final String driveListPrefix = new String(new byte[]{ (byte) 0x10, (byte) 0x48, (byte) 0x53 });
    public static final String fileMarker = new String(new byte[]{ (byte) 0x10, (byte) 0x57, (byte) 0x43 });
    public static final String nameMarker = new String(new byte[]{ (byte) 0x10, (byte) 0x57, (byte) 0x4C });
    private static final String universalDirectoryList = new String(new byte[]{
            ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x41),
            ((byte) 0x1E),
            ((byte) 0x57), ((byte) 0x44),
            ((byte) 0x2A), ((byte) 0x3A),
            ((byte) 0x2A), ((byte) 0x2E),
            ((byte) 0x2A), ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x5A) });
    private static final String dirListMarker = new String(new byte[]{ (byte) 0x10, (byte) 0x48, (byte) 0x49 });
    private static final String getInfoMarker = new String(new byte[]{ (byte) 0x10, (byte) 0x4A, (byte) 0x43 });
    private static final String diskStatusMarker = new String(new byte[]{ (byte) 0x10, (byte) 0x4A, (byte) 0x52 });
    private static final String getFileMarker = new String(new byte[]{ (byte) 0x10, (byte) 0x57, (byte) 0x52 });
    private static final String formatFileString = new String(new byte[]{
            ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x41),
            ((byte) 0x1E),
            ((byte) 0x4A), ((byte) 0x55), ((byte) 0x46),
            ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x5A) });
    private static final String formatDriveString = new String(new byte[]{
            ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x41),
            ((byte) 0x1E),
            ((byte) 0x48), ((byte) 0x5A), ((byte) 0x41),
            ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x5A) });

    public static final String driveQuery = new String(new byte[]{
            ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x41),
            ((byte) 0x1E),
            ((byte) 0x48), ((byte) 0x57), ((byte) 0x2A),
            ((byte) 0x3A), ((byte) 0x58), ((byte) 0x58),
            ((byte) 0x58), ((byte) 0x58), ((byte) 0x2E),
            ((byte) 0x51), ((byte) 0x51), ((byte) 0x51),
            ((byte) 0x1E),
            ((byte) 0x58), ((byte) 0x5A) });

    /**
     * parseFileName throws ZebraIllegalArgumentException for an empty or non-matching name, so
     * nothing is built from it. The base name comes from the parsed parts: it is cut to 16
     * characters and spaces become underscores. The extension is taken from the raw name after its
     * last dot. A colon follows the drive prefix only when there is one. For example, "E:my
     * label.zpl" gives prefix, "XA", prefix, "HZO", separator, "E:my_label.zpl", prefix, "XZ".
     */
    public static String buildFilePath(String fileName)
            throws ZebraIllegalArgumentException {
        StringBuilder builder = new StringBuilder();

        FileNameParts fileDecoder = FileUtils.parseFileName(fileName);
        int lastDot = fileName.lastIndexOf('.');
        String extension = lastDot >= 0 ? fileName.substring(lastDot) : "";

        builder.append(prefix)
                .append("XA")
                .append(prefix)
                .append("HZO")
                .append(separator)
                .append(fileDecoder.getPrefix() == null ? "" : fileDecoder.getPrefix() + ":")
                .append(fileDecoder.getBaseName())
                .append(extension)
                .append(prefix)
                .append("XZ");

        return builder.toString();
    }

    /**
     * SneakyThrows lets Jackson's checked parse exceptions escape without being declared. The
     * two-level map type binds each top-level key to a map of drive keys to DriveEntry.
     * LinkedHashMap keeps the JSON order, so the returned list follows the document's drive order.
     */
    @SneakyThrows
    public static List<DriveInfo> parseDriveJson(String rawJSON) {
        List<DriveInfo> driveList = new ArrayList<>();

        ObjectMapper objectMapper = ObjectMapperHolder.getMapper();
        MapType eachDrive = objectMapper
                                .getTypeFactory()
                                .constructMapType(
                                        LinkedHashMap.class,
                                        String.class,
                                        DriveEntry.class);
        MapType topLevel = objectMapper
                                .getTypeFactory()
                            .constructMapType(
                                    LinkedHashMap.class,
                                    objectMapper.getTypeFactory().constructType(String.class),
                                    eachDrive);

        Map<String, Map<String, DriveEntry>> parsed = objectMapper
                                                        .readValue(rawJSON, topLevel);

        // Only the "file.drive_info" section is read; any other top-level keys are ignored.
        Map<String, DriveEntry> driveInfo = parsed.get("file.drive_info");
        for(Map.Entry<String, DriveEntry> driveName: driveInfo.entrySet()) {
            DriveInfo driveNode = new DriveInfo();
            // The drive letter is the first character of the key, so the key "E:" gives 'E'.
            driveNode.driveLetter = driveName.getKey().charAt(0);

            long totalSize = driveName.getValue().size;
            driveNode.driveType = DriveType.UNKNOWN;
            // typeName is matched case-insensitively against three labels. Any other text, such as
            // "MEMORY CARD", leaves the drive as UNKNOWN on this JSON path.
            String comment = driveName.getValue().typeName;
            if (comment.equalsIgnoreCase("RAM")) {
                driveNode.driveType = DriveType.RAM;
            } else if (comment.equalsIgnoreCase("READ ONLY")) {
                driveNode.driveType = DriveType.READ_ONLY;
            } else if (comment.equalsIgnoreCase("ONBOARD FLASH")) {
                driveNode.driveType = DriveType.FLASH;
            }

            driveList.add(driveNode);
        }
        return driveList;
    }

    /**
     * Jackson binds each inner JSON object to this class through its public fields, matched by the
     * names "size" and "typeName".
     */
    public static class DriveEntry {
        public long size;
        public String typeName;

        // size is mapped in JSON but never used, hmm
        // typeName is mapped in JSON and *is* used
        //
    }

    /**
     * The response is split on "\n" and each trimmed line is searched with the pattern, so a
     * trailing "\r" does not matter and lines that don't match are skipped. Example: "1048576
     * bytes E: ONBOARD FLASH" gives group 1 "1048576", group 2 'E' and group 3 "ONBOARD FLASH",
     * which maps to FLASH. Type labels are compared case-insensitively.
     */
    public static List<DriveInfo> parseDriveText(String rawContent) {
        List<DriveInfo> driveList = new ArrayList<>();
        Pattern expression =
                Pattern.compile("(\\d+).+([A-Z]): ([\\w\\s]+)");

        String[] printerResponseLines = rawContent.split("\n");

        for(String line: printerResponseLines) {
            Matcher matcher = expression.matcher(line.trim());
            if(matcher.find() && matcher.groupCount() == 3) {
                DriveInfo driveNode = new DriveInfo();
                long size = Long.parseLong(matcher.group(1));
                driveNode.driveLetter = matcher.group(2).charAt(0);
                String comment = matcher.group(3);

                driveNode.driveType = DriveType.UNKNOWN;
                if (comment.equalsIgnoreCase("RAM")) {
                    driveNode.driveType = DriveType.RAM;
                } else if (comment.equalsIgnoreCase("OPTION MEMORY") ||
                        comment.equalsIgnoreCase("MEMORY CARD")) {
                    driveNode.driveType = DriveType.MASS_STORAGE;
                } else if (comment.equalsIgnoreCase("ONBOARD FLASH")) {
                    driveNode.driveType = DriveType.FLASH;
                }

                driveList.add(driveNode);
            }
        }
        return driveList;
    }

}
