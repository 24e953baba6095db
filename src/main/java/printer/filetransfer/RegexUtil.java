package printer.filetransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

    /**
     * The whole match followed by each group, or an empty list when the input does not match.
     */
    public static List<String> matchGroups(String regex, String input) {
        List<String> groups = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(input);
        if (matcher.find()) {
            for (int i = 0; i <= matcher.groupCount(); i++) {
                groups.add(matcher.group(i));
            }
        }
        return groups;
    }

}
