package printer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.ZplPrinter;

/**
 * Test helper: the stand-in printer on a free loopback port, answering first with the replies a
 * test gives (written in the given chunks, 20 ms apart) when the bytes so far end with their
 * request.
 */
public class LoopbackPrinter extends ZplPrinter {
    private final Map<String, String[]> replies = new ConcurrentHashMap<>();

    public LoopbackPrinter() throws IOException {
        super(0);
    }

    public LoopbackPrinter reply(String request, String... chunks) {
        replies.put(request, chunks);
        return this;
    }

    @Override
    protected String[] answer(String pending) {
        for (Map.Entry<String, String[]> entry : replies.entrySet()) {
            if (pending.endsWith(entry.getKey())) return entry.getValue();
        }
        return null;
    }
}
