package printer.filetransfer;

public class TextValidator {

    /**
     * Any text is accepted; only a missing value is not.
     */
    public static boolean isValid(String value) {
        return value != null;
    }

}
