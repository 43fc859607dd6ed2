/*
 * Drives a visible SketchPanel as a user would. Each test opens a sketcher on an SDF file written
 * into a temporary home, clicks menu items by their labels and waits for the resulting dialogs or
 * state. It then checks the panel, its painter and its user settings. Swing work runs through
 * onEdt. Clicks are queued with invokeLater so that a modal dialog cannot block the test thread.
 * waitFor takes either a condition or a lookup that yields null until the wanted state appears.
 */
package beldetia.marvin.sketch.swing;

import static beldetia.marvin.common.swing.PanelTestSupport.*;
import static org.junit.Assert.*;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.image.io.export.ImageExportDialog;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.help.HelpBroker;
import javax.help.JHelp;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sketcher's jobs, each started from its menu and its LoadSave callbacks, run headful.
 */
public class SketchPanelTest {

    /**
     * Temporary home shared by every test in the class; each test writes a file under its own name
     * into it.
     */
    private static File home;

    @BeforeClass
    public static void setUpHome() throws Exception {
        home = tempHome();
    }

    /** A sketcher in a frame with its menu bar, showing the molecule of f (loaded through LoadSave). */
    private static SketchPanel open(File f) throws Exception {
        // The frame is built on the event thread. openFile is then called from the test thread,
        // and the load is waited for rather than taken as finished.
        SketchPanel p = onEdt(() -> {
            SketchPanel sp = new SketchPanel();
            JFrame fr = new JFrame("test");
            fr.setJMenuBar(sp.createMenuBar());
            fr.getContentPane().add(sp);
            fr.setSize(600, 500);
            fr.setVisible(true);
            return sp;
        });
        p.openFile(f);
        waitFor("molecule", () -> p.getMol().getAtomCount() > 0);
        return p;
    }

    private static JMenuBar bar(SketchPanel p) {
        // The menu bar belongs to the frame and is reached through the panel's root pane.
        return SwingUtilities.getRootPane(p).getJMenuBar();
    }

    /** Clicks later, so a modal dialog it opens does not block the test. */
    private static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    @Test
    public void mainOpensFileArgumentAndSaveAsReportsBack() throws Exception {
        File f = writeSdf(home, "one.sdf", false, "CCO");
        // main builds its own frame, so every window is searched for a showing JFrame titled
        // "Sketch" whose panel holds the 3 atoms of CCO. Frames from the other tests have the
        // title "test".
        SketchPanel.main(new String[] {f.getPath()});
        SketchPanel p = waitFor("sketcher", () -> {
            for (Window w : Window.getWindows()) {
                SketchPanel sp = w instanceof JFrame ? find(w, SketchPanel.class, x -> true) : null;
                if (w.isShowing() && sp != null && "Sketch".equals(((JFrame) w).getTitle())
                        && sp.getMol().getAtomCount() == 3) {
                    return sp;
                }
            }
            return null;
        });
        // The status text begins with the loaded file's name.
        waitFor("file", () -> f.equals(p.getFile()) && p.getStatusText().startsWith("one.sdf"));
        // The recent-files list holds absolute paths, newest first.
        assertEquals(f.getAbsoluteFile(), p.getRecentFiles().get(0));

        // Save As: LoadSave writes, then "savePerformed" and "setFileFromLoadSave" come back.
        File out = new File(home, "saved.mol");
        click(menuItem(bar(p), "Save As..."));
        // The chooser is found by scanning windows after the queued click has opened it.
        JFileChooser ch = waitFor("chooser", () -> find(window(c -> c instanceof JFileChooser),
                JFileChooser.class, x -> true));
        onEdt(() -> {
            ch.setSelectedFile(out);
            ch.approveSelection();
        });
        // The file is updated later through the LoadSave callbacks, so the test waits for both the
        // new file and a non-empty output.
        waitFor("saved", () -> out.equals(p.getFile()) && out.length() > 0);
        waitFor("recent", () -> p.getRecentFiles().get(0).equals(out.getAbsoluteFile()));
        // "M  END" ends an MDL molfile, so the saved text is in that format.
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("M  END"));
    }

    private static DPoint3 screenOf(MolPainter pt, double x, double y) {
        DPoint3 q = new DPoint3(x, y, 0.5);
        new CTransform3D(pt.getTransformMatrix()).transform(q);
        return q;
    }

    /**
     * Sends a press and a drag with no release. dispatchEvent delivers each event at once, so the
     * effect is in place when onEdt returns.
     */
    private static void drag(Component c, int x, int y, int dx, int dy) throws Exception {
        onEdt(() -> {
            long t = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK,
                    x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t + 50, InputEvent.BUTTON1_DOWN_MASK,
                    x + dx, y + dy, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    public void dragZoomsAndRotatesByDragMode() throws Exception {
        SketchPanel p = open(writeSdf(home, "nav.sdf", false, "c1ccccc1CCN"));
        SketchCanvas c = p.getCanvas();
        MolPainter pt = c.getPainter();
        int w = c.getWidth(), h = c.getHeight();

        click(menuItem(bar(p), "Zoom/Rotate"));
        waitFor("mode", () -> p.getNavMode() == MolPanel.NAV_ZOOMROT);
        double s0 = pt.getScale();
        drag(c, w / 2, h / 2, 0, 40);
        // A downward drag of 40 pixels scales by 1 + 40 / h; for example, h = 400 gives a factor
        // of 1.1.
        assertEquals(s0 * (1 + 40.0 / h), pt.getScale(), 1e-6 * s0);

        click(menuItem(bar(p), "Rotate in Plane"));
        // The mode is read back from the painter's display options instead of getNavMode.
        waitFor("mode", () -> (pt.getCommon().getDispopts() & 0x38) == MolPanel.NAV_ROTZ);
        DPoint3 a = screenOf(pt, 1, 0);
        double s1 = pt.getScale();
        drag(c, w / 2 + 100, h / 2, 0, -40);
        DPoint3 b = screenOf(pt, 1, 0);
        // An in-plane rotation keeps the scale, while the screen position of model point (1, 0)
        // moves.
        assertEquals(s1, pt.getScale(), 1e-6 * s1);
        assertTrue("rotated", Math.abs(a.x - b.x) + Math.abs(a.y - b.y) > 1e-3);

        click(menuItem(bar(p), "Rotate in 3D"));
        waitFor("mode", () -> (pt.getCommon().getDispopts() & 0x38) == MolPanel.NAV_ROT3D);
        a = screenOf(pt, 1, 0);
        drag(c, w / 2, h / 2, 60, 0);
        b = screenOf(pt, 1, 0);
        // A change either in screen x or in depth counts as a 3D turn.
        assertTrue("rotated in 3D", Math.abs(a.x - b.x) > 1e-3 || Math.abs(a.z - b.z) > 1e-3);
    }

    @Test
    public void implicitHydrogenMenuSetsLevel() throws Exception {
        SketchPanel p = open(writeSdf(home, "h.sdf", false, "CCO"));
        MolPainter pt = p.getCanvas().getPainter();
        click(menuItem(bar(p), "Off"));
        // "Off" sets level 0 in the painter and stores "off" under implicitH in the user settings;
        // "On All" sets level 3.
        waitFor("off", () -> pt.getCommon().getImplicitH() == 0);
        assertEquals("off", p.getUserSettings().getProperty("implicitH"));
        click(menuItem(bar(p), "On All"));
        waitFor("all", () -> pt.getCommon().getImplicitH() == 3);
    }

    /** Opens Go to Page, types page, leaves the field and presses OK. */
    private static JTextField goToPage(SketchPanel p, String page) throws Exception {
        click(menuItem(bar(p), "Go to Page..."));
        // The page field is the text field that sits inside a Dialog window.
        JTextField tf = waitFor("dialog", () -> find(window(c -> c instanceof JTextField
                && SwingUtilities.getWindowAncestor(c) instanceof Dialog), JTextField.class, x -> true));
        type(tf, page);
        click(find(SwingUtilities.getWindowAncestor(tf), JButton.class, b -> "OK".equals(b.getText())));
        return tf;
    }

    @Test
    public void goToPageMovesToPageOrShowsError() throws Exception {
        SketchPanel p = open(writeSdf(home, "pages.sdf", false, "CCO"));
        onEdt(() -> {
            Molecule m = p.getMol();
            // Page settings of 2 by 2 give 4 pages, so the status ends with "Page 1/4".
            m.getDocument().setPageSettings(new PageSettings(2, 2));
            p.setMol(m);
        });
        assertTrue(p.getStatusText().endsWith("Page 1/4"));
        goToPage(p, "3");
        waitFor("page 3", () -> p.getStatusText().endsWith("Page 3/4"));
        PageSettings ps = p.getDocument().getPageSettings();
        // Index 2 is the third page, matching "Page 3/4". r holds x, y, width and height, so the
        // page center is (r[0] + r[2] / 2, r[1] + r[3] / 2).
        double[] r = ps.getPageRect(2);
        DPoint3 q = screenOf(p.getCanvas().getPainter(), r[0] + r[2] / 2, r[1] + r[3] / 2);
        // Going to a page puts its center at the canvas center, within one pixel.
        assertEquals(p.getCanvas().getWidth() / 2.0, q.x, 1.0);
        assertEquals(p.getCanvas().getHeight() / 2.0, q.y, 1.0);

        // Page 5 is past the 4 pages and brings up the error dialog.
        JTextField tf = goToPage(p, "5");
        JOptionPane err = waitFor("error", () -> find(window(c -> c instanceof JOptionPane),
                JOptionPane.class, x -> true));
        assertEquals("Invalid page number", err.getMessage());
        onEdt(() -> SwingUtilities.getWindowAncestor(err).dispose());
        onEdt(() -> SwingUtilities.getWindowAncestor(tf).dispose());
        // The invalid entry leaves the selected page at 2, the zero-based index of page 3.
        assertEquals(2, p.getDocument().getPageSettings().getSelectedPage());
    }

    @Test
    public void exportImageWritesChosenFile() throws Exception {
        SketchPanel p = open(writeSdf(home, "img.sdf", false, "c1ccccc1O"));
        File png = new File(home, "benzene.png");
        click(menuItem(bar(p), "Export Image..."));
        JFileChooser ch = waitFor("chooser", () -> find(window(c -> c instanceof JFileChooser),
                JFileChooser.class, x -> true));
        onEdt(() -> {
            ch.setSelectedFile(png);
            ch.approveSelection();
        });
        ImageExportDialog d = waitFor("export dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ImageExportDialog && w.isShowing()) {
                    return (ImageExportDialog) w;
                }
            }
            return null;
        });
        // Fields: relative scale, scale, height, width. Sizes keep up with the scale, and a
        // scale that rounds them below one pixel leaves one pixel to scale from.
        List<JTextField> f = new ArrayList<JTextField>();
        // The predicate adds each field and returns false, so find never matches and visits every
        // text field.
        onEdt(() -> find(d, JTextField.class, t -> !f.add(t))); // collects them all, in order
        type(f.get(1), "56");
        // A scale of 56 reads as relative 2.0, so the relative scale is the scale divided by 28.
        assertEquals("2.0", f.get(0).getText());
        type(f.get(1), "0.001");
        // At a scale of 0.001 the width would round below one pixel, so it stays at 1.
        assertEquals("1", f.get(3).getText());
        type(f.get(3), "300");
        // Starting from the one-pixel size, a width of 300 brings the height to 300.
        assertEquals("300", f.get(2).getText());
        type(f.get(1), "0.001");
        type(f.get(2), "200");
        // With the scale tiny again, setting the height to 200 brings the width to 200, while the
        // scale itself stays below 1.
        assertEquals("200", f.get(3).getText());
        assertTrue(f.get(1).getText(), Double.parseDouble(f.get(1).getText()) < 1);
        click(find(d, JButton.class, b -> "Save".equals(b.getText())));
        waitFor("png", () -> png.length() > 8);
        byte[] head = Files.readAllBytes(png.toPath());
        // Bytes 1 and 2 of a PNG signature are 'P' and 'N'.
        assertEquals('P', head[1]);
        assertEquals('N', head[2]);
        assertEquals(200, ImageIO.read(png).getWidth());
        // The folder of the exported image is saved as imageSaveDir in the user settings.
        assertEquals(home.getPath(), p.getUserSettings().getProperty("imageSaveDir"));
    }

    @Test
    public void aboutShowsProgramAndVersion() throws Exception {
        SketchPanel p = open(writeSdf(home, "about.sdf", false, "C"));
        click(menuItem(bar(p), "About"));
        Dialog d = waitFor("about", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && "About Sketch".equals(((Dialog) w).getTitle())) {
                    return (Dialog) w;
                }
            }
            return null;
        });
        // The About dialog must show the version text and a label that has an icon.
        assertNotNull(find(d, JEditorPane.class, e -> e.getText().contains(VersionInfo.getVersion())));
        assertNotNull(find(d, javax.swing.JLabel.class, l -> l.getIcon() != null));
        onEdt(d::dispose);
    }

    @Test
    public void helpShowsProgramTopicAndPreferencesHelp() throws Exception {
        SketchPanel p = open(writeSdf(home, "help.sdf", false, "C"));
        click(menuItem(bar(p), "Help Contents"));
        waitFor("help window", () -> window(c -> c instanceof JHelp));
        // The broker comes from the JavaHelp callback "getHelpBroker"; after "Help Contents" its
        // current topic is "Sketch".
        HelpBroker hb = (HelpBroker) p.getJavaHelp().callback("getHelpBroker", null);
        assertEquals("Sketch", hb.getCurrentID().getIDString());

        click(menuItem(bar(p), "Preferences..."));
        JButton help = waitFor("preferences", () -> find(window(c -> c instanceof JButton
                && "Help".equals(((JButton) c).getText())), JButton.class, b -> "Help".equals(b.getText())));
        click(help);
        // The Help button of the preferences dialog moves the same broker to the preferences
        // topic.
        waitFor("preferences topic", () -> "Gui.Dialogs.Preferences".equals(hb.getCurrentID().getIDString()));
        click(find(SwingUtilities.getWindowAncestor(help), JButton.class, b -> "Cancel".equals(b.getText())));
        // Cancel closes the preferences dialog, and the Help button then stops showing.
        waitFor("closed", () -> !help.isShowing());
    }
}
