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
     * An interrupt ends the sleep early and the thread's interrupt flag is set again.
     */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return;
    }


}
