package beldetia.util;

import java.io.File;

/**
 * Replacement of the core library's dot-folder helper, which cannot be had: files under
 * {@code ~/.marvin} (settings, logs, service configuration).
 */
public final class DotfileUtil {
    private DotfileUtil() {
    }

    /** The dot folder, {@code user.home}/.marvin, created if missing. */
    public static File getDotDir() {
        File dir = new File(System.getProperty("user.home"), ".marvin");
        dir.mkdirs();
        return dir;
    }

    /**
     * The file at the relative path rel in the dot folder, with its parent folders created.
     */
    public static File getDotFileWithEnsuredPath(String rel) {
        File f = new File(getDotDir(), rel);
        File parent = f.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return f;
    }
}
