/*
 * Tests the clipboard helper against the system clipboard of an X display, with xclip reading what
 * the JVM copied and owning the clipboard to offer data as another program would. Copies go
 * through ClipboardHandler and are checked by asking xclip for each target, while pastes are
 * checked by reading the object back as a Molecule. State is shared across tests: user.home points
 * at one temporary folder, and the transferable registry and background mode are static, so
 * tearDown switches background mode off and kills any xclip left running.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.modules.ImportDialog;
import beldetia.marvin.services.imageimport.ImageImportServer;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.openscience.cdk.interfaces.IAtom;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copy and paste through the real X clipboard (run under xvfb-run); xclip plays the other
 * program.
 */
public class ClipboardHandlerTest {

    private static final String PHENOL = "Oc1ccccc1";
    /**
     * The first four bytes of every PNG file.
     */
    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G'};
    private static Molecule phenol;
    private static File tmp;
    /**
     * The xclip process started by offer, which keeps running while it owns the clipboard.
     */
    private Process xclip;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Without a display the whole class is skipped instead of failing.
        assumeTrue("needs a display", !GraphicsEnvironment.isHeadless());
        tmp = Files.createTempDirectory("cliptest").toFile();
        System.setProperty("user.home", tmp.getPath());
        phenol = MolImporter.importMol(PHENOL, "smiles");
    }

    @After
    public void tearDown() throws Exception {
        // Background mode is static in ClipboardHandler, so it is reset after every test.
        ClipboardHandler.setWorkOnBackground(false);
        if (xclip != null) {
            xclip.destroy();
            xclip.waitFor();
        }
    }

    /** Runs xclip on the clipboard selection and returns its output. */
    private static byte[] xclipOut(String target) throws Exception {
        // -o prints the clipboard converted to the target; the output is read to the end before
        // waiting for exit, so a full pipe cannot stall the process.
        Process p = new ProcessBuilder("xclip", "-selection", "clipboard", "-o", "-t", target).start();
        byte[] out = p.getInputStream().readAllBytes();
        p.waitFor();
        return out;
    }

    private static String xclipText(String target) throws Exception {
        return new String(xclipOut(target), StandardCharsets.UTF_8);
    }

    /** Lets xclip own the clipboard with data under target, and waits until this JVM sees it. */
    private void offer(String target, byte[] data) throws Exception {
        assumeTrue("xclip is needed", new File("/usr/bin/xclip").canExecute());
        File f = new File(tmp, "offer.dat");
        Files.write(f.toPath(), data);
        xclip = new ProcessBuilder("xclip", "-selection", "clipboard", "-quiet", "-t", target,
                "-i", f.getPath()).start();
        // Polls up to 100 times at 50 ms, about 5 seconds; a contents class from a sun. package
        // marks data the JVM got from another owner rather than its own Transferable, and TARGETS
        // must list the offered target.
        for (int i = 0; i < 100; i++) {
            Transferable t = ClipboardHandler.getClipboard().getContents(null);
            if (t != null && t.getClass().getName().startsWith("sun.")
                    && xclipText("TARGETS").contains(target)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("xclip did not take the clipboard");
    }

    private static void assertPhenol(Object o) {
        assertTrue("not a molecule: " + o, o instanceof Molecule);
        // 7 is the heavy atom count of phenol.
        assertEquals(7, ((Molecule) o).getAtomCount());
    }

    /** Image recognition gives phenol's 7 heavy atoms plus the explicit OH hydrogen. */
    private static void assertRecognizedPhenol(Object o) {
        assertTrue("not a molecule: " + o, o instanceof Molecule);
        int heavy = 0;
        for (IAtom a : ((Molecule) o).getAtomContainer().atoms()) {
            heavy += a.getAtomicNumber() > 1 ? 1 : 0;
        }
        assertEquals(7, heavy);
        assertEquals(8, ((Molecule) o).getAtomCount());
    }

    @Test
    public void copyAndPastePerFormat() throws Exception {
        // Each row is a format name, the MIME type it is copied under and text its output must
        // contain.
        String[][] formats = {
            {"mrv", "chemical/x-beldetia-mrv", "<"},
            {"mol", "chemical/x-mdl-molfile", "M  END"},
            {"smiles", "chemical/x-daylight-smiles", "O"},
            {"cxsmiles", "chemical/x-beldetia-extended-smiles", "O"},
        };
        for (String[] f : formats) {
            ClipboardHandler.putMoleculeToClipboard(phenol, new Properties(), f[0]);
            String text = xclipText(f[1]);
            assertTrue(f[0] + ": " + text, text.contains(f[2]));
            // the copied format goes alone, also as plain text
            assertEquals(text, xclipText("UTF8_STRING"));
            assertFalse(xclipText("TARGETS").contains("image/png"));
            // Pasting what this JVM copied reads the molecule back.
            assertPhenol(ClipboardHandler.getObjectFromClipboard());
            // the same text offered by another program under the MIME type is pasted
            offer(f[1], text.getBytes(StandardCharsets.UTF_8));
            assertPhenol(ClipboardHandler.getObjectFromClipboard());
        }
    }

    @Test
    public void defaultCopyOffersAllFormatsAndImage() throws Exception {
        // With no format given, every structure format, a PNG image and plain text are offered,
        // but not CXSMARTS.
        ClipboardHandler.putMoleculeToClipboard(phenol, new Properties());
        String targets = xclipText("TARGETS");
        for (String t : new String[] {"chemical/x-beldetia-mrv", "chemical/x-mdl-molfile",
                "chemical/x-daylight-smiles", "image/png", "UTF8_STRING"}) {
            assertTrue(t + " missing in " + targets, targets.contains(t));
        }
        assertFalse(targets.contains("CXSMARTS"));
        // The plain text starts with '<', as MRV text does.
        assertTrue(xclipText("UTF8_STRING").startsWith("<"));
        byte[] png = xclipOut("image/png");
        assertArrayEquals(PNG_MAGIC, Arrays.copyOf(png, 4));
        // the PNG handed to other programs carries the source: pasting it back gives the molecule
        offer("image/png", png);
        assertPhenol(ClipboardHandler.getObjectFromClipboard());
    }

    @Test
    public void copyAsAndRegistry() throws Exception {
        List<String> names = ClipboardHandler.getCopyAsTransferableNames();
        // The copy-as list includes the query format and PNG but not file.
        assertTrue(names.containsAll(Arrays.asList("mrv", "mol", "smiles", "cxsmiles", "cxsmarts", "png")));
        assertFalse(names.contains("file"));
        assertTrue(ClipboardHandler.isSupportedTransferFormat("cxsmarts"));
        assertFalse(ClipboardHandler.isSupportedTransferFormat("file"));
        assertFalse(ClipboardHandler.isSupportedTransferFormat("nosuchformat"));

        ClipboardHandler.putMoleculeToClipboard(phenol, new Properties(), "cxsmarts");
        String smarts = xclipText("CXSMARTS");
        // Either an atomic-number or a symbol form of the oxygen is accepted in the CXSMARTS text.
        assertTrue(smarts, smarts.contains("#8") || smarts.contains("O"));
        // After copying as cxsmarts no molfile target is offered.
        assertFalse(xclipText("TARGETS").contains("chemical/x-mdl-molfile"));

        // removal is by name; init does not bring a removed descriptor back
        TransferableDescriptor d = ClipboardHandler.removeTransferable("smiles");
        assertEquals("smiles", d.getName());
        // Removing the same descriptor again finds nothing and returns null.
        assertNull(ClipboardHandler.removeTransferable(d));
        Transferables.getInstance().init();
        assertFalse(ClipboardHandler.isSupportedTransferFormat("smiles"));
        ClipboardHandler.addTransferable(d);
        assertTrue(ClipboardHandler.isSupportedTransferFormat("smiles"));
        // Adding it back restores the same names in the same order.
        assertEquals(names, ClipboardHandler.getCopyAsTransferableNames());

        // OLE stays off for good once removed
        ClipboardHandler.removeOLESupport();
        Transferables.getInstance().init();
        assertFalse(Transferables.getInstance().isOLESupported());
        // After removeOLESupport, init keeps OLE off and its id stays unsupported.
        assertFalse(ClipboardHandler.isSupportedTransferFormat(Transferables.getInstance().getOLEId()));
    }

    @Test
    public void pasteTextAndFilesFromOtherPrograms() throws Exception {
        // Plain SMILES text from another program pastes as a 3-atom molecule and also reads back
        // as the string.
        offer("UTF8_STRING", "CCO".getBytes(StandardCharsets.UTF_8));
        assertEquals(3, ((Molecule) ClipboardHandler.getObjectFromClipboard()).getAtomCount());
        assertEquals("CCO", ClipboardHandler.getStringFromClipboard());

        String molfile = MolExporter.exportToFormat(phenol, "mol");
        offer("UTF8_STRING", molfile.getBytes(StandardCharsets.UTF_8));
        assertPhenol(ClipboardHandler.getObjectFromClipboard());

        File f = new File(tmp, "phenol.mol");
        Files.write(f.toPath(), molfile.getBytes(StandardCharsets.UTF_8));
        // A file reference is offered as a uri-list line ending in a newline; pasting reads the
        // molecule from the file.
        offer("text/uri-list", (f.toURI() + "\n").getBytes(StandardCharsets.UTF_8));
        assertPhenol(ClipboardHandler.getObjectFromClipboard());
    }

    @Test
    public void pasteImages() throws Exception {
        // A default PNG export pastes back as the molecule.
        offer("image/png", MolExporter.exportToBinFormat(phenol, "png"));
        assertPhenol(ClipboardHandler.getObjectFromClipboard());

        // without the embedded source the image is recognized by osra
        assumeTrue("osra is needed", new File("/usr/bin/osra").canExecute());
        offer("image/png", MolExporter.exportToBinFormat(phenol, "png:nosource,w=400,h=300"));
        assertRecognizedPhenol(ClipboardHandler.getObjectFromClipboard());
        // The same image pasted with a local image import server's URL must give the same
        // recognized structure.
        ImageImportServer server = ImageImportServer.start(0);
        try {
            assertRecognizedPhenol(ClipboardHandler.getObjectFromClipboard(server.getURL()));
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 60000)
    public void backgroundModeKeepsOrder() throws Exception {
        // Writes are queued in background mode, yet a later read must see the most recent write,
        // so 12 strings and then a molecule read back as phenol.
        ClipboardHandler.setWorkOnBackground(true);
        assertTrue(ClipboardHandler.getWorkOnBackGround());
        for (int i = 0; i < 12; i++) {
            ClipboardHandler.putStringToClipboard("text" + i);
        }
        ClipboardHandler.putMoleculeToClipboard(phenol, new Properties(), "smiles");
        assertPhenol(ClipboardHandler.getObjectFromClipboard());
        ClipboardHandler.putImageToClipboard(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        // An image has no text form, so reading a string gives null.
        assertNull(ClipboardHandler.getStringFromClipboard());
        ClipboardHandler.putStringToClipboard("last");
        assertEquals("last", ClipboardHandler.getStringFromClipboard());
        // turning background mode off lets the writes still queued finish
        for (int i = 0; i < 5; i++) {
            ClipboardHandler.putStringToClipboard("queued" + i);
        }
        ClipboardHandler.setWorkOnBackground(false);
        // xclip sees queued4, the last of the writes still pending when background mode was turned
        // off.
        assertEquals("queued4", xclipText("UTF8_STRING"));
    }

    @Test(timeout = 60000)
    public void unreadableTextAsksForFormat() throws Exception {
        // The answer thread is started before the paste, which shows the import dialog for text no
        // format recognizes; closing the dialog gives null.
        offer("UTF8_STRING", "not a structure ###".getBytes(StandardCharsets.UTF_8));
        answerImportDialog(null);
        assertNull(ClipboardHandler.getObjectFromClipboard());

        // a molfile without its END line is not recognized, but reads when "mol" is chosen
        String molfile = MolExporter.exportToFormat(phenol, "mol").replace("M  END", "");
        offer("UTF8_STRING", molfile.getBytes(StandardCharsets.UTF_8));
        answerImportDialog("mol");
        assertPhenol(ClipboardHandler.getObjectFromClipboard());
    }

    /**
     * Waits on another thread for the import dialog, then picks the format and presses OK, or
     * closes the dialog when format is null.
     */
    private static void answerImportDialog(String format) {
        // Polls every 50 ms with no limit of its own; the test's 60 second timeout bounds the
        // wait.
        Thread t = new Thread(() -> {
            try {
                ImportDialog dlg = null;
                while (dlg == null) {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows()) {
                        if (w instanceof ImportDialog && w.isShowing()) {
                            dlg = (ImportDialog) w;
                        }
                    }
                }
                final ImportDialog d = dlg;
                // The widgets are changed on the event thread, and invokeAndWait holds this helper
                // thread until that is done.
                SwingUtilities.invokeAndWait(() -> {
                    if (format == null) {
                        d.dispose();
                        return;
                    }
                    JList<?> list = find(d, JList.class);
                    for (int i = 0; i < list.getModel().getSize(); i++) {
                        // List entries are matched by format name; if none matches, nothing is
                        // selected before OK.
                        if (((MFileFormat) list.getModel().getElementAt(i)).getName().equals(format)) {
                            list.setSelectedIndex(i);
                        }
                    }
                    // Searches each child of the content pane for its first button and clicks it
                    // only if its text is OK.
                    for (Component c : d.getRootPane().getContentPane().getComponents()) {
                        JButton ok = find(c, JButton.class);
                        if (ok != null && ok.getText().equals("OK")) {
                            ok.doClick();
                        }
                    }
                });
            } catch (Exception e) {
                // A failure ends only this helper thread; the test then fails through its own
                // assertion or timeout.
                throw new RuntimeException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if no dialog ever appears.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first search that returns the component itself or its first matching descendant, or
     * null if there is none.
     */
    private static <T> T find(Component c, Class<T> cls) {
        if (cls.isInstance(c)) {
            return cls.cast(c);
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void defaultTransferableOffersSpecificFlavorsFirst() throws Exception {
        // Flavors of the default transferable, read without touching the system clipboard.
        DataFlavor[] fl = ClipboardHandler.getTransferableFor(phenol, new Properties()).getTransferDataFlavors();
        List<DataFlavor> l = Arrays.asList(fl);
        assertTrue(l.contains(DataFlavor.stringFlavor));
        // The specific PNG flavor comes before the generic image flavor and before plain text.
        assertTrue(l.indexOf(Transferables.PNG_FLAVOR) < l.indexOf(DataFlavor.imageFlavor));
        assertTrue(l.indexOf(Transferables.PNG_FLAVOR) < l.indexOf(DataFlavor.stringFlavor));
        // A single-format transferable can also be built with null properties.
        assertNotNull(ClipboardHandler.getTransferableFor(phenol, null, "mol"));
    }

    @Test
    public void compositeClipboardWritesAllReadsFirstFilled() throws Exception {
        Clipboard a = new Clipboard("a");
        CompositeClipboard c = new CompositeClipboard("c");
        c.addClipboard(a);
        // Writing to the composite reaches its member clipboard, and after the member changes, the
        // composite reads the member's new content.
        c.setContents(new StringSelection("x"), null);
        assertEquals("x", a.getData(DataFlavor.stringFlavor));
        a.setContents(new StringSelection("y"), null);
        assertEquals("y", c.getData(DataFlavor.stringFlavor));
    }
}
