/*
 * Stand-in for Couchbase Lite, whose native core (LiteCore) can't load on the host JVM: only the
 * members the app calls. A database is the folder <name>.cblite2 in the configured directory, one
 * JSON file per document (its id URL-encoded + ".json", written through Jackson), so documents
 * survive a restart of the app.
 */
package com.couchbase.lite;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Database {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String SUFFIX = ".json";
    private final File dir;

    public Database(String name, DatabaseConfiguration config) {
        dir = new File(config.directory, name + ".cblite2");
        dir.mkdirs();
    }

    @SuppressWarnings("unchecked")
    public synchronized Document getDocument(String id) {
        File file = file(id);
        if (!file.exists())
            return null;
        try {
            return new Document(id, JSON.readValue(file, Map.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a temporary file and moves it over the document's, so a reader never sees half a document. */
    public synchronized void save(MutableDocument doc) {
        try {
            File tmp = File.createTempFile(".doc", ".tmp", dir);
            JSON.writeValue(tmp, doc.props);
            Files.move(tmp.toPath(), file(doc.id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void delete(Document doc) {
        file(doc.id).delete();
    }

    public synchronized void inBatch(Runnable work) {
        work.run();
    }

    /** All documents, by id. */
    synchronized List<Document> documents() {
        List<Document> docs = new ArrayList<>();
        String[] names = dir.list((d, n) -> n.endsWith(SUFFIX));
        if (names == null)
            return docs;
        Arrays.sort(names);
        for (String name : names) {
            Document doc = getDocument(URLDecoder.decode(name.substring(0, name.length() - SUFFIX.length()), StandardCharsets.UTF_8));
            if (doc != null)
                docs.add(doc);
        }
        return docs;
    }

    private File file(String id) {
        return new File(dir, URLEncoder.encode(id, StandardCharsets.UTF_8) + SUFFIX);
    }
}
