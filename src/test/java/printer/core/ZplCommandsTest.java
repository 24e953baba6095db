/*
 * Checks ZplCommands' getvar, setvar and do commands over a real TCP link to a LoopbackPrinter,
 * which answers a request only once the bytes it has received end with it. The test then reads
 * back the raw text the printer side took in.
 */
package printer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.printer.connection.TcpConnection;
import printer.LoopbackPrinter;

/** getvar/setvar/do over a loopback link: quoting, replies in pieces, no reply. */
public class ZplCommandsTest {

    @Test
    public void getvarReplyIsUnquotedAndJoinedAcrossPieces() throws Exception {
        // The device.languages reply comes as two chunks, "zp" and "l"", so getVarValue has to
        // join the pieces before it strips the quotes. file.dir answers an empty quoted string.
        try (LoopbackPrinter printer = new LoopbackPrinter()
                .reply("! U1 getvar \"device.languages\"\r\n", "\"zp", "l\"")
                .reply("! U1 getvar \"file.dir\"\r\n", "\"\"")) {
            TcpConnection connection = new TcpConnection("127.0.0.1", printer.port(), 300, 100);
            connection.open();
            assertEquals("zpl", ZplCommands.getVarValue("device.languages", connection));
            // The reply here is "", an empty value, so getVar falls back to the default "none".
            assertEquals("none", ZplCommands.getVar("file.dir", "none", connection));
            ZplCommands.setVar("device.languages", "line_print", connection);
            long start = System.currentTimeMillis();
            // No reply is registered for do, so the call has to end with an empty answer inside
            // the 2 s bound rather than wait for bytes that never come.
            assertEquals("", ZplCommands.doCommand("device.reset", "", connection));
            assertTrue(System.currentTimeMillis() - start < 2000);
            connection.close();
            // The pause gives the printer side time to take in the last bytes before its text is
            // checked.
            Thread.sleep(100);
            assertTrue(printer.text().endsWith("! U1 setvar \"device.languages\" \"line_print\"\r\n"
                + "! U1 do \"device.reset\" \"\"\r\n"));
        }
    }
}
