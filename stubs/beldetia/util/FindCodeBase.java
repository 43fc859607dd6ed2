package beldetia.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;

/**
 * Replacement of the core library's code base locator, which cannot be had.
 */
public final class FindCodeBase {
    private FindCodeBase() {
    }

    /**
     * Finds a resource of the anchor class's code base: first on the class path (path starting
     * with "/" is absolute), then as a file next to the folder or jar the class was loaded from.
     * Returns null if neither exists.
     */
    public static URL getResource(Class<?> anchor, String path) {
        URL url = anchor.getResource(path);
        if (url != null) {
            return url;
        }
        CodeSource cs = anchor.getProtectionDomain().getCodeSource();
        if (cs == null || cs.getLocation() == null || !"file".equals(cs.getLocation().getProtocol())) {
            return null;
        }
        File base = new File(cs.getLocation().getPath());
        if (base.isFile()) {
            base = base.getParentFile();
        }
        File f = new File(base, path.startsWith("/") ? path.substring(1) : path);
        try {
            return f.exists() ? f.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
