/*
 * Formats a MAC address string: a trimmed 12-character input gets a colon after every two
 * characters, any other length passes through as is, and the result is upper-cased; null returns
 * null.
 */
package printer.connection;

public class AddressFormatter 
{
    public static String formatMacAddress(String address) 
    {
        if (address == null) 
        {
            return null;
        }
        address = address.trim();
        
        StringBuilder result = new StringBuilder();
        
        // Only the length is checked, not the characters, e.g. "a1b2c3d4e5f6" becomes
        // "A1:B2:C3:D4:E5:F6".
        if (address.length() == 12) 
        {
            result.append(address.substring(0, 2)).append(":");
            result.append(address.substring(2, 4)).append(":");
            result.append(address.substring(4, 6)).append(":");
            result.append(address.substring(6, 8)).append(":");
            result.append(address.substring(8, 10)).append(":");
            result.append(address.substring(10, 12));
        } 
        else 
        {
            result.append(address);
        }
        
        return result.toString().toUpperCase();
    }
}
