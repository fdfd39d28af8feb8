package oracle.ide.net;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/** Turns URLs into the paths of the platform. */
public final class URLFileSystem {
    private URLFileSystem() {
    }

    /** Gets the file path of a file: URL in the platform's form, else the URL's text. */
    public static String getPlatformPathName(final URL url) {
        if("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).getPath();
            } catch(URISyntaxException use) {
                // not a path: its text is all there is
            }
        }
        return url.toString();
    }
}
