package lib.mobile.common.printer;

/**
 * Stand-in for the private printing library's connect callback (the library is not served):
 * PrinterUtils.connectDevice reports the outcome of a printer connect through it. The app's own
 * PrinterConnectionCallback variants (app.printer, app.ui, app.sync.common.callback) map onto it.
 */
public interface PrinterConnectionCallback {
    void onConnected();

    void onNotConnected();
}
