package ruslan.research.sync.queue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A file that holds a downloaded queue answer, so it can be parsed apart from the download.
 */
public class SPFileBuffer {

    private final String path;

    public SPFileBuffer(String path) {
        this.path = path;
    }

    /**
     * Each call opens a new stream that the caller must close. A missing file throws
     * FileNotFoundException.
     */
    public InputStream load() throws FileNotFoundException {
        return new FileInputStream(path);
    }
}
