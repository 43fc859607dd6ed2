package beldetia.marvin.modules.win.registry;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.JacobException;
import com.jacob.com.Variant;

/**
 * Reads and writes the Windows registry through the WScript.Shell COM object. Roots are the
 * predefined key handles as ints ({@link #HKEY_CLASSES_ROOT}, {@link #HKEY_CURRENT_USER}, ...).
 * Values are read and written in the key opened last with {@link #open}.
 * Usable only where Jacob is supported.
 */
public class RegistryUtil {
    public static final int HKEY_CLASSES_ROOT = Integer.MIN_VALUE;
    public static final int HKEY_CURRENT_USER = -2147483647;
    public static final int HKEY_LOCAL_MACHINE = -2147483646;
    public static final int HKEY_USERS = -2147483645;

    /** Key created and removed again to test write access to HKEY_CLASSES_ROOT. */
    private static final String HKCR_PROBE_KEY = "CLSID\\{5C1D2B0E-7B53-4F0A-9E55-0D3C8E2A6F10}";

    private ActiveXComponent shell = null;
    private String openPath = null;

    /**
     * @return the short root name used in WScript.Shell and reg.exe paths
     * @throws IllegalArgumentException for an unknown root
     */
    static String rootName(int root) {
        switch (root) {
        case HKEY_CLASSES_ROOT:
            return "HKCR";
        case HKEY_CURRENT_USER:
            return "HKCU";
        case HKEY_LOCAL_MACHINE:
            return "HKLM";
        case HKEY_USERS:
            return "HKU";
        default:
            throw new IllegalArgumentException("Unknown registry root: " + root);
        }
    }

    static String path(int root, String key) {
        return rootName(root) + "\\" + key;
    }

    private synchronized Dispatch shell() {
        if (shell == null) {
            shell = new ActiveXComponent("WScript.Shell");
        }
        return shell;
    }

    /**
     * Tests for the key with reg.exe, started through the shell and waited for; reg.exe ends
     * with 0 exactly when the key exists. (Reading the key's default value is not a test, since
     * that fails for keys without one.)
     */
    public boolean isExistingKey(int root, String key) {
        try {
            String cmd = "reg.exe query \"" + path(root, key) + "\"";
            Variant exit = Dispatch.call(shell(), "Run", cmd, Integer.valueOf(0), Boolean.TRUE);
            return exit.changeType(Variant.VariantInt).getInt() == 0;
        } catch (JacobException ex) {
            return false;
        }
    }

    /**
     * Opens a key for the value methods. Opening for writing creates a missing key.
     *
     * @return true if the key exists (or was created)
     */
    public boolean open(int root, String key, boolean writable) {
        openPath = null;
        if (!isExistingKey(root, key)) {
            if (!writable) {
                return false;
            }
            try {
                // writing the default value of a missing key creates it
                Dispatch.call(shell(), "RegWrite", path(root, key) + "\\", "", "REG_SZ");
            } catch (JacobException ex) {
                return false;
            }
        }
        openPath = path(root, key);
        return true;
    }

    /**
     * Closes the opened key.
     */
    public void close() {
        openPath = null;
    }

    private String valuePath(String name) {
        if (openPath == null) {
            throw new IllegalStateException("No registry key is open");
        }
        return openPath + "\\" + name;
    }

    /**
     * @return the numeric value of the opened key, 0 if it is missing or not a number
     */
    public long getLongValue(String name) {
        Variant v;
        try {
            v = Dispatch.call(shell(), "RegRead", valuePath(name));
        } catch (JacobException ex) {
            return 0;
        }
        switch (v.getvt()) {
        case Variant.VariantInt:
            return v.getInt() & 0xFFFFFFFFL;
        case Variant.VariantShort:
        case Variant.VariantByte:
        case Variant.VariantLongInt:
        case Variant.VariantDouble:
            return v.changeType(Variant.VariantInt).getInt();
        case Variant.VariantString:
            try {
                return Long.parseLong(v.getString().trim());
            } catch (NumberFormatException ex) {
                return 0;
            }
        default:
            return 0;
        }
    }

    /**
     * Writes a REG_DWORD value into the opened key.
     */
    public void putLongValue(String name, long value) {
        Dispatch.call(shell(), "RegWrite", valuePath(name), Integer.valueOf((int) value), "REG_DWORD");
    }

    /**
     * Writes a REG_SZ value into the opened key; the name "" is the key's default value.
     */
    public void putStringValue(String name, String value) {
        Dispatch.call(shell(), "RegWrite", valuePath(name), value, "REG_SZ");
    }

    /**
     * Deletes a key that has no subkeys.
     */
    public void deleteKey(int root, String key) {
        Dispatch.call(shell(), "RegDelete", path(root, key) + "\\");
    }

    /**
     * @return true if keys can be created under HKEY_CLASSES_ROOT (usually needs administrator
     *         rights); tested by creating and deleting a probe key
     */
    public boolean isHKCRAccessible() {
        String probe = path(HKEY_CLASSES_ROOT, HKCR_PROBE_KEY) + "\\";
        try {
            Dispatch.call(shell(), "RegWrite", probe, "", "REG_SZ");
            Dispatch.call(shell(), "RegDelete", probe);
            return true;
        } catch (JacobException ex) {
            return false;
        }
    }
}
