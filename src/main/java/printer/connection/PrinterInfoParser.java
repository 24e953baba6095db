/*
 * Parses printer identity data into a caller-supplied string map, decodes numeric model codes, and
 * classifies card printers from that map. parseDeviceInfo turns a semicolon-separated list of
 * KEY:value entries into the normalized keys MFG, MODEL, CMD and SERIAL_NUMBER, so long and short
 * key spellings fill the same entry. putAddressInfo adds the address and the serial number taken
 * from between '#' marks. isCardPrinter and isZebraCardPrinter then read MFG and CMD from the
 * filled map.
 */
package printer.connection;

import java.util.Locale;
import java.util.Map;

public class PrinterInfoParser
{
	public static void parseDeviceInfo(Map<String, String> settingsTable, String strDeviceInfo)
    {
        String[] asInfo = strDeviceInfo.split(";");
        for (String s : asInfo)
        {
            // Only as[1] is kept, so any text after a second ':' is dropped, and keys must match
            // exactly, including case and spacing.
            String[] as = s.split(":");
            String info = as[0];
            if (as.length <= 1)
                continue;
            String value = as[1].trim();

            // Long and short spellings write the same key, so when both appear the later entry in
            // the string wins.
            if (info.equals("MANUFACTURER")) settingsTable.put("MFG", value);
            if (info.equals("MFG")) 		 settingsTable.put("MFG", value);
            
            if (info.equals("MODEL"))        settingsTable.put("MODEL", value);
            if (info.equals("MDL"))          settingsTable.put("MODEL", value);
            
            if (info.equals("COMMAND SET"))  settingsTable.put("CMD", value);
            if (info.equals("CMD"))     	 settingsTable.put("CMD", value);
 
            if (info.equals("SERIAL NUMBER")) settingsTable.put("SERIAL_NUMBER", value);
            if (info.equals("SN"))            settingsTable.put("SERIAL_NUMBER", value);
        }
    }
	
	public static void putAddressInfo(String address, Map<String, String> settingsTable)
	{
        // The address must be non-null, and this replaces any serial number that parseDeviceInfo
        // stored, even with an empty string when no '#' pair is found.
        settingsTable.put("SERIAL_NUMBER", extractSerialNumber(address));
        settingsTable.put("ADDRESS", address);
	}

    public static String decodeModel(String model)
    {
        String string = model;
        try
        {
            // Null or non-integer input throws NumberFormatException and is returned unchanged.
            // Example: 36274218 has type 1, rated life 5, date field 12 and serial 42, and decodes
            // to "06A051200042".
            int intModel = Integer.parseInt(model);

            // Bits 31..25 hold the type tag
            String typeTag = "";
            int shifter = 31;
            while (shifter >= 25)
            {
                int bit = intModel >> shifter & 1;
                typeTag = typeTag.concat(Integer.toBinaryString(bit));
                shifter--;
            }
            // The tag is seven bits read most significant first, so this yields 0..127.
            int outputType = Integer.parseInt(typeTag, 2);

            switch (outputType)
            {
                case 0x1:  string = "06A";  break;
                case 0x2:  string = "06C";  break;
                case 0x3:  string = "06J";  break;
                case 0x4:  string = "10A";  break;
                case 0x5:  string = "10C";  break;
                case 0x6:  string = "10J";  break;
                case 0x7:  string = "12A";  break;
                case 0x8:  string = "12C";  break;
                case 0x9:  string = "12J";  break;
                case 0xa:  string = "Z9J";  break;
                case 0xb:  string = "C1J";  break;
                case 0xc:  string = "C3J";  break;
                // Any other type, including 0 or values with bit 31 set from negative input,
                // returns the input unchanged.
                default:   return model;
            }

            String ratedLifeTag = "";
            shifter = 24;
            while (shifter >= 19)
            {
                int bit = intModel >> shifter & 1;
                ratedLifeTag = ratedLifeTag.concat(Integer.toBinaryString(bit));
                shifter--;
            }
            int ratedLife = Integer.parseInt(ratedLifeTag, 2);

            // Rated life here and the date field below are 6-bit values (0..63), padded to two
            // digits, e.g. 5 becomes "05".
            if (ratedLife < 10)
            {
                string = string.concat("0");
            }
            string = string.concat(Integer.toString(ratedLife));

            String dateTimeTag = "";
            shifter = 18;
            while (shifter >= 13)
            {
                int bit = intModel >> shifter & 1;
                dateTimeTag = dateTimeTag.concat(Integer.toBinaryString(bit));
                shifter--;
            }
            int dateTime = Integer.parseInt(dateTimeTag, 2);

            if (dateTime < 10)
            {
                string = string.concat("0");
            }
            string = string.concat(Integer.toString(dateTime));

            String serialNumberTag = "";
            shifter = 12;
            while (shifter >= 0)
            {
                int bit = intModel >> shifter & 1;
                serialNumberTag = serialNumberTag.concat(Integer.toBinaryString(bit));
                shifter--;
            }
            int serialNumber = Integer.parseInt(serialNumberTag, 2);
            // The serial is a 13-bit field (0..8191). A literal '0' followed by padding to four
            // digits gives five digits, e.g. 42 becomes "00042".
            string = string.concat("0");
            String digits = Integer.toString(serialNumber);
            int digitsLength = digits.length();
            while (digitsLength < 4)
            {
                string = string.concat("0");
                digitsLength += 1;
            }
            string = string.concat(digits);
        }
        catch (NumberFormatException error)
        {
            // Not numeric: the model is returned unchanged
        }

		return string;
	}

	public static String extractSerialNumber(String address) 
	{
		String serialNumber = "";
		
        // The search for the first '#' starts at index 8, and the serial is the text up to the
        // next '#'. Example: "ABCDEFGH#1234#x" gives "1234". With no first '#', begIndex is 0, and
        // with no second '#', endIndex is -1; either way "" is returned.
        int begIndex = address.indexOf("#", 8) + 1;
        int endIndex = address.indexOf("#", begIndex);
        if (begIndex > 0 && endIndex > 0)
        {
            serialNumber = address.substring(begIndex, endIndex);
        }
		
		return serialNumber;
	}

	public static boolean isCardPrinter(Map<String, String> settingsTable) 
	{
    	String cmd = "";
    	
    	if (settingsTable.containsKey("CMD"))
    		cmd = settingsTable.get("CMD");
    	
    	// MFG must be present. Then either a manufacturer containing "card" in any case, or a CMD
    	// equal to zmotif ignoring case and surrounding spaces, qualifies. An absent CMD stays "",
    	// which never matches.
    	return  settingsTable.containsKey("MFG") && 
    		   (settingsTable.get("MFG").toLowerCase(Locale.US).contains("card") || 
    		    cmd.trim().equalsIgnoreCase("zmotif"));
	}
	
	public static boolean isZebraCardPrinter(Map<String, String> settingsTable) 
	{
    	String cmd = "";
    	
    	if (settingsTable.containsKey("CMD"))
    		cmd = settingsTable.get("CMD");
    	
    	// Stricter than isCardPrinter: the trimmed MFG must equal the full phrase, ignoring case,
    	// rather than merely contain "card"; the CMD rule is the same.
    	return  settingsTable.containsKey("MFG") && 
    		   (settingsTable.get("MFG").trim().equalsIgnoreCase("zebra digital card printer") || 
    		    cmd.trim().equalsIgnoreCase("zmotif"));
	}
}
