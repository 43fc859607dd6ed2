/*
 * Checks Jacob.isWindows on fixed names and on null; then, off Windows only, checks that Jacob
 * reports no support and that its OLE document is not usable.
 */
package beldetia.marvin.modules.win;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import org.junit.Test;

public class JacobTest {

    @Test
    public void supportedOnlyOnWindows() {
        assertTrue(Jacob.isWindows("Windows 10"));
        assertFalse(Jacob.isWindows("Linux"));
        assertFalse(Jacob.isWindows(null));
        assumeFalse(Jacob.isWindows(System.getProperty("os.name")));
        assertFalse(Jacob.getInstance().isSupported());
        assertFalse(Jacob.getInstance().getOLEDocument().isUsable());
    }
}
