package printer.filetransfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {

    /**
     * Parses a map from string encoded bytes.
     * @param mapBytes the serialized map.
     */
    public static Map<String, String> parseStringMapBytes(byte[] mapBytes)
        throws UnsupportedEncodingException {
    // We need the object mapper to take plain Strings from JSON.
        return parseStringMap(new String(mapBytes, "utf-8"));
    }

    /**
     * Parses a map of Strings to Strings from raw JSON.
     * Nested maps are written back out as JSON; other non-null
     * values that are not Strings are skipped.
     */
    @SneakyThrows
    public static Map<String, String> parseStringMap(String mapBodyString) {
        Map<String, Object> rawData =
                ObjectMapperHolder.getMapper().readValue(mapBodyString,
                        TypeFactory.defaultInstance().
                                constructMapType(HashMap.class,
                                        String.class, Object.class));

        Map<String, String> returnMap = new HashMap<String, String>();
        for(String currentKey: rawData.keySet()) {
            Object currentValue = rawData.get(currentKey);
            String returnValue = null;
            if (currentValue instanceof Map) {
                returnValue = new ObjectMapper().writeValueAsString(currentValue);
            } else if (currentValue instanceof String) {
                returnValue = (String) currentValue;
            } else if (currentValue == null) {
                returnValue = null;
            } else {
                continue;
            }
            returnMap.put(currentKey, returnValue);
        }

        return returnMap;
    }


    public static String truncateBaseName(String name) {
        return truncateName(name, 16);
    }
    
    /**
     * Keeps at most baseNameSize chars before the last dot and at most the dot plus three chars.
     * For example, "averyveryverylongname.json" with 16 gives "averyveryverylon.jso". Without a
     * dot, only the first baseNameSize chars remain. An empty name gives "".
     */
    public static String truncateName(String filename, int baseNameSize) {
        int lastPeriod = filename.lastIndexOf('.');
        String base = "";
        String extension = "";

        if(lastPeriod != -1) {
            int baseEndIndex = lastPeriod > baseNameSize ?
                    baseNameSize : lastPeriod;
            base = filename.substring(0, baseEndIndex);

            extension = filename.substring(lastPeriod);
            extension = extension.length() > 4 ?
                    extension.substring(0, 4) : extension;

        } else {
            int baseEndIndex = filename.length() < baseNameSize ?
                    filename.length() : baseNameSize;
            base = filename.substring(0, baseEndIndex);
        }

        base += extension;
        return base;
    }

    /**
     * Checks if the parent string begins with some prefix.
     * @param startsWith the prefixes to check for.
     * @param name the string that is checked.
     * @return true if the parent string begins with one of the children.
     */
    public static boolean startsWithAny(String[] startsWith, String name) {
        if(null == name
                || null == startsWith
                || name.length() == 0
                || startsWith.length == 0) {
            return false;
        }

        for(int i = 0; i < startsWith.length; i++) {
            if(null == startsWith[i] || startsWith[i].length() == 0) {
                continue;
            }
            if(name.toUpperCase().startsWith(startsWith[i].toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empty segments between delimiters are kept but a trailing empty one is not, so "a,,b," split
     * on "," gives ["a", "", "b"].
     */
    public static String[] splitString(String fullString, String delimiter) {

        List<String> sList = new ArrayList<String>();

        int index = 0, lastIndex = 0;
        while (index >= 0) {
            index = fullString.indexOf(delimiter, lastIndex);
            if (index >= 0) {
                sList.add(fullString.substring(lastIndex, index));
                lastIndex = index + delimiter.length();
            } else {
                if (lastIndex <= fullString.length() - 1) {
                    sList.add(fullString.substring(lastIndex));
                }
            }
        }

        return sList.toArray(new String[]{});
    }

    /**
     * Pads a string to left or right.
     * @param length desired min length
     * @param padChar char to pad with
     * @param inputString initial string
     * @param left if true pad to left, otherwise pad to right
     * @return String if string is shorter than length, it will be padded to left or right
     * otherwise no operation
     */
    public static String padString (int length, String padChar, String inputString, boolean left) {
        if(inputString.length() >= length) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length - inputString.length(); i++) {
            sb.append(padChar);
        }
        if (left) {
            sb.append(inputString);
        } else {
            sb = sb.insert(0, inputString, 0, inputString.length());
        }
        return sb.toString();
    }

    /**
     * Removes every double quote anywhere in the string, not only at the ends.
     */
    public static String stripQuotes(String s) {
        if (s == null) return null;

        StringBuffer sb = new StringBuffer();

        for (int i=0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if(ch != '"') sb.append(ch);
        }
        return sb.toString();
    }

}
