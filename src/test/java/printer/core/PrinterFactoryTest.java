package printer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import org.junit.Test;

import app.printer.connection.TcpConnection;
import app.settings.device.PrinterCommandFactoryImpl;
import app.settings.device.SettingsConnection;
import printer.LoopbackPrinter;

/** Language detection from appl.name and the ~HS host status, over a loopback link. */
public class PrinterFactoryTest {
    private static final String APPL_NAME = "! U1 getvar \"appl.name\"\r\n";
    private static final String HOST_STATUS = "\u0010HS";

    private static String hostStatus(char paperOut, char paused, char headOpen) {
        return "\u0002030," + paperOut + "," + paused + ",1245,000,0,0,0,000,0,0,0\u0003\r\n"
            + "\u0002001,0," + headOpen + ",0,1,2,6,0,00000000,1,000\u0003\r\n"
            + "\u00021234,0\u0003\r\n";
    }

    private static Printer open(LoopbackPrinter printer) throws Exception {
        TcpConnection connection = new TcpConnection("127.0.0.1", printer.port(), 300, 100);
        connection.open();
        return PrinterFactory.createPrinter(connection);
    }

    @Test
    public void applicationNamePicksTheLanguage() throws Exception {
        try (LoopbackPrinter zpl = new LoopbackPrinter().reply(APPL_NAME, "\"V84.20.18Z\"");
             LoopbackPrinter cpcl = new LoopbackPrinter().reply(APPL_NAME, "\"SH", "34.10\"")) {
            assertTrue(open(zpl) instanceof SettingsConnection);
            assertTrue(open(cpcl) instanceof PrinterCommandFactoryImpl);
        }
    }

    @Test
    public void silentPrinterHasNoKnownLanguage() throws Exception {
        try (LoopbackPrinter silent = new LoopbackPrinter()) {
            open(silent);
            fail("no language");
        } catch (ZebraPrinterLanguageUnknownException expected) {
        }
    }

    @Test
    public void hostStatusFlagsComeFromTheirFields() throws Exception {
        try (LoopbackPrinter printer = new LoopbackPrinter().reply(APPL_NAME, "\"V84.20.18Z\"")) {
            Printer zpl = open(printer);
            printer.reply(HOST_STATUS, hostStatus('0', '0', '0'));
            PrinterSession idle = zpl.getPrinter();
            assertTrue(idle.readyToPrint);
            printer.reply(HOST_STATUS, hostStatus('1', '0', '0'));
            PrinterSession paperOut = zpl.getPrinter();
            assertTrue(paperOut.paperOut);
            assertFalse(paperOut.readyToPrint);
            printer.reply(HOST_STATUS, hostStatus('0', '1', '1'));
            PrinterSession pausedOpen = zpl.getPrinter();
            assertTrue(pausedOpen.paused);
            assertTrue(pausedOpen.headOpen);
            assertFalse(pausedOpen.paperOut);
        }
    }

    @Test
    public void cpclStatusByteBitsAreHeadOpenAndPaperOut() throws Exception {
        try (LoopbackPrinter printer = new LoopbackPrinter().reply(APPL_NAME, "\"SH34.10\"")) {
            Printer cpcl = open(printer);
            printer.reply("\u001bh", "\u0004");
            PrinterSession headOpen = cpcl.getPrinter();
            assertTrue(headOpen.headOpen);
            assertFalse(headOpen.paperOut);
            printer.reply("\u001bh", "\u0002");
            assertTrue(cpcl.getPrinter().paperOut);
        }
    }

    @Test
    public void shortHostStatusIsRejected() throws Exception {
        try (LoopbackPrinter printer = new LoopbackPrinter().reply(APPL_NAME, "\"V84.20.18Z\"")) {
            Printer zpl = open(printer);
            printer.reply(HOST_STATUS, "\u0002030,1,0\u0003\r\n");
            zpl.getPrinter();
            fail("malformed status");
        } catch (ConnectionException expected) {
            assertEquals("Malformed status response - unable to determine printer status", expected.getMessage());
        }
    }
}
