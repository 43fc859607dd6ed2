/*
 * Runs only off Windows. It checks that the COM component factory yields null, that both
 * MarvinOLETransfer constructors throw IOException, and that Jacob reports no support. On a
 * machine with a display it then puts a SMILES string on the system clipboard and expects
 * ClipboardHandler to return it parsed as a Molecule.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory;
import beldetia.marvin.modules.win.Jacob;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

/**
 * Without Windows, OLE and the COM table components are missing and paste uses the regular
 * flavors.
 */
public class OLEFallbackTest {

    @Test
    public void fallbacksWithoutOLE() throws Exception {
        // assumeFalse marks the test as skipped, not failed, on Windows.
        assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        assertNull(DataTransferComponentFactory.getInstance());
        try {
            new MarvinOLETransfer();
            // Reached only if the constructor returns normally; the expected IOException jumps
            // past it.
            fail();
        } catch (IOException ex) {
            // expected
        }
        try {
            new MarvinOLETransfer(new Molecule(), new Properties());
            fail();
        } catch (IOException ex) {
            // expected
        }
        assertTrue(!Jacob.getInstance().isSupported());

        // The clipboard needs a display, so a headless run ends here, after the OLE checks have
        // passed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("c1ccccc1O"), null);
        Object o = ClipboardHandler.getObjectFromClipboard();
        assertTrue(String.valueOf(o), o instanceof Molecule);
        // Phenol written as "c1ccccc1O" has six ring carbons and one oxygen, so 7 atoms.
        assertTrue(((Molecule) o).getAtomCount() == 7);
    }
}
