package oracle.ide.persistence;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A storage folder. open() and close() come in pairs, which may nest; names and paths are
 * resolved only while the storage is open.
 */
public class Storage {
    private final File folder;
    private final Path base;
    private int openCount;

    /**
     * @param folder The folder that holds the name spaces
     * @param base The folder that paths are relative to
     */
    public Storage(final File folder, final Path base) {
        this.folder = folder;
        this.base   = base;
    }

    public synchronized void open() {
        openCount++;
    }

    public synchronized void close() {
        openCount--;
    }

    /** Gets the name space of records stored under the name and version. */
    public NameSpace getNameSpace(final String name, final int version) {
        checkOpen();
        return new NameSpace(new File(folder, name), version);
    }

    /** Gets the URL of a path relative to the base folder. */
    public URL getURL(final String path) {
        checkOpen();
        try {
            return base.resolve(path).normalize().toUri().toURL();
        } catch(MalformedURLException mue) {
            throw new IllegalArgumentException(path, mue);
        }
    }

    /** Gets the '/'-separated path of a file: URL relative to the base folder. */
    public String getRelativePath(final URL url) {
        checkOpen();
        try {
            return base.relativize(Paths.get(url.toURI())).toString().replace(File.separatorChar, '/');
        } catch(URISyntaxException use) {
            throw new IllegalArgumentException(url.toString(), use);
        }
    }

    private synchronized void checkOpen() {
        if(openCount <= 0) {
            throw new IllegalStateException("Storage " + folder + " is not open");
        }
    }
}
