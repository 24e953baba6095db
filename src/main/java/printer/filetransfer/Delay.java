package printer.filetransfer;

public class Delay {

    public static Delay instance;

    /**
     * Lazy creation without synchronization.
     */
    public static Delay getInstance() {
        if (instance == null) {
            instance = new Delay();
        }
        return instance;
    }

    public static void pause(long millis) {
        getInstance().sleep(millis);
    }

    /**
     * An interrupt ends the sleep early and is swallowed, leaving the thread's interrupt flag
     * cleared.
     */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Don't care
        }
        return;
    }


}
