package beldetia.marvin.util;

import java.io.File;
import java.net.URL;

/**
 * Facts about the running environment: operating system, launch mode and user rights. Values are
 * read once from system properties when the class loads.
 */
public class Environment {

    /** True on Microsoft Windows (os.name starts with "Windows"). */
    public static final boolean MSWINDOWS;

    /** True on macOS (os.name starts with "Mac"). */
    public static final boolean MACOS;

    /** True when started by Java Web Start (the javawebstart.version property is set). */
    public static final boolean JAVAWEBSTART;

    /** True only inside an applet; the programs here are applications, so it is false. */
    public static final boolean APPLET = false;

    /**
     * True when the code runs without permission to read system properties, as a sandboxed
     * application does.
     */
    public static final boolean UNTRUSTED;

    static {
        String os = "";
        boolean untrusted = false;
        boolean jws = false;
        try {
            os = System.getProperty("os.name", "");
            jws = System.getProperty("javawebstart.version") != null;
        } catch (SecurityException ex) {
            untrusted = true;
        }
        MSWINDOWS = os.startsWith("Windows");
        MACOS = os.startsWith("Mac");
        JAVAWEBSTART = jws;
        UNTRUSTED = untrusted;
    }

    private Environment() {
    }

    /**
     * Returns the code base of an applet or Web Start launch, or null for an application. Only
     * Web Start launches have one here, taken from the jnlpx.origFilenameArg property if set.
     */
    public static URL getCodeBase() {
        if (!JAVAWEBSTART) {
            return null;
        }
        try {
            String s = System.getProperty("jnlpx.origFilenameArg");
            return s == null ? null : new URL(s);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Whether the look and feel may be chosen by the user. Always allowed here. */
    public static boolean isSkinEnabled() {
        return true;
    }

    /**
     * Tells whether the user has administrator rights. On Windows the user may write into the
     * system folder (SystemRoot\System32); elsewhere the user is "root".
     */
    public static boolean isAdmin() {
        try {
            if (MSWINDOWS) {
                String root = System.getenv("SystemRoot");
                if (root == null) {
                    return false;
                }
                File dir = new File(root, "System32");
                return dir.isDirectory() && dir.canWrite();
            }
            return "root".equals(System.getProperty("user.name"));
        } catch (SecurityException ex) {
            return false;
        }
    }
}
