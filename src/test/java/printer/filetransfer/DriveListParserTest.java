/*
 * Checks that DriveListParser turns both forms of the printer's drive listing, ^HW text and
 * file.drive_info JSON, into DriveInfo entries that each carry a letter and a DriveType.
 */
package printer.filetransfer;

import static org.junit.Assert.assertEquals;

import com.zebra.sdk.printer.DriveType;

import java.util.List;

import org.junit.Test;

import printer.core.DriveInfo;

/** The printer's drive list, as text (^HW) and as JSON (file.drive_info). */
public class DriveListParserTest {

    @Test
    public void textListingGivesLetterAndType() {
        // The header line yields no drive. The four drive lines give R, E, B and Z with the types
        // RAM, FLASH, MASS_STORAGE and UNKNOWN, so READ ONLY is not recognised in the text form.
        List<DriveInfo> drives = DriveListParser.parseDriveText(
            "- DIR R:*.*\r\n  65536 bytes R: RAM\r\n 1048576 bytes E: ONBOARD FLASH\r\n"
                + "   2048 bytes B: MEMORY CARD\r\n    100 bytes Z: READ ONLY\r\n");
        assertEquals(4, drives.size());
        assertEquals('R', drives.get(0).driveLetter);
        assertEquals(DriveType.RAM, drives.get(0).driveType);
        assertEquals(DriveType.FLASH, drives.get(1).driveType);
        assertEquals(DriveType.MASS_STORAGE, drives.get(2).driveType);
        assertEquals(DriveType.UNKNOWN, drives.get(3).driveType);
    }

    @Test
    public void jsonListingKeepsOrderAndTypes() {
        // Drives come out in the JSON's key order E, Z, A, not sorted by letter. The lower-case
        // "onboard flash" still reads as FLASH, an extra field such as free does no harm, and the
        // type name "?" falls to UNKNOWN.
        List<DriveInfo> drives = DriveListParser.parseDriveJson(
            "{\"file.drive_info\":{\"E\":{\"size\":1,\"typeName\":\"onboard flash\",\"free\":0},"
                + "\"Z\":{\"size\":2,\"typeName\":\"READ ONLY\"},\"A\":{\"size\":3,\"typeName\":\"?\"}}}");
        assertEquals(3, drives.size());
        assertEquals('E', drives.get(0).driveLetter);
        assertEquals(DriveType.FLASH, drives.get(0).driveType);
        // The JSON form reads READ ONLY as READ_ONLY, while the text listing above gave UNKNOWN
        // for the same words.
        assertEquals(DriveType.READ_ONLY, drives.get(1).driveType);
        assertEquals(DriveType.UNKNOWN, drives.get(2).driveType);
    }
}
