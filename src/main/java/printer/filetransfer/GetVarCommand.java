/*
 * Wraps a setting name in quotes after the fixed getvar header and ends the line with CRLF.
 */
package printer.filetransfer;

public class GetVarCommand {

    private static final String getVarHeader = "! U1 getvar \"";

    public static String getVarCommand(String cpclString) {
        StringBuilder sb = new StringBuilder();
        sb.append(getVarHeader)
                .append(cpclString)
                .append("\"")
                .append("\r\n");
        return sb.toString();
    }

}
