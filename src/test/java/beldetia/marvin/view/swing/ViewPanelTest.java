/*
 * Starts the viewer once per class through MViewFrame.main on a three-record SD file in a
 * temporary home, then drives the one shared frame and panel. The tests cover the switch from
 * spreadsheet to matrix layout and cell selection by mouse, Go to Page on a 2x2 page grid, Save
 * All and Save Selected, and Save after Save As. Tests that load another file reload many.sdf at
 * their end, so the next test again sees three cells. Menu actions that open dialogs are posted
 * with invokeLater, and the test thread polls with waitFor for the dialog before acting on the
 * event dispatch thread.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.common.swing.PanelTestSupport.*;
import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer started from MViewFrame.main: every record as a cell, the layouts, cell selection,
 * Go to Page, Save All / Save Selected written through LoadSave's "simpleWrite", and Save into
 * the file shown.
 */
public class ViewPanelTest {

    /**
     * Static because all tests share the single application instance started in the BeforeClass
     * method.
     */
    private static File home;
    private static MViewFrame frame;
    private static ViewPanel panel;

    @BeforeClass
    public static void start() throws Exception {
        home = tempHome();
        // The true flag gives each record an ID data field, which the tests later find as m1, m2
        // and m3.
        File f = writeSdf(home, "many.sdf", true, "CCO", "c1ccccc1", "CC(=O)O");
        MViewFrame.main(new String[] {f.getPath()});
        frame = waitFor("viewer", () -> {
            for (Window w : Window.getWindows()) {
                // The window being visible is not enough; waiting for three molecules ensures the
                // file has finished loading.
                if (w instanceof MViewFrame && w.isShowing()
                        && ((MViewFrame) w).getViewPanel().getMolCount() == 3) {
                    return (MViewFrame) w;
                }
            }
            return null;
        });
        panel = frame.getViewPanel();
        // The status text begins with the file name once loading has been reported.
        waitFor("status", () -> frame.getStatusText().startsWith("many.sdf"));
    }

    @Test
    public void layoutsAndClickSelectsCell() throws Exception {
        // Automatic: the records carry a data field, so a spreadsheet.
        waitFor("spreadsheet", () -> panel.getViewHandler().getNameAndArgs().startsWith("SpreadsheetView"));
        // The spreadsheet layout is expected as a JScrollPane at child 0 of the panel.
        assertTrue(panel.getComponent(0) instanceof JScrollPane);
        assertEquals(Arrays.asList("ID"), panel.getFieldNames());

        // Changing the option alone does not switch the layout; enqueueUpdate on the event
        // dispatch thread triggers the rebuild that waitFor then observes.
        panel.getTableSupport().getTableOptions().setViewHandlerType(ViewPanel.VIEW_MATRIX);
        onEdt(() -> panel.getTableSupport().enqueueUpdate());
        waitFor("matrix", () -> panel.getViewHandler().getNameAndArgs().startsWith("MatrixView"));
        // Index 1 is the second record. Waiting for a positive width ensures the cell is laid out,
        // so the press at (5, 5) lands inside it.
        ViewCanvas c = waitFor("cell", () -> find(panel, ViewCanvas.class, v -> v.getIndex() == 1
                && v.getParent() == panel && v.getWidth() > 0));
        assertNotNull(find(panel, JLabel.class, l -> l.getParent() == panel && l.getText().startsWith("3")));
        // A synthetic left-button press dispatched straight to the cell stands in for a user
        // click.
        onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
        assertEquals(1, panel.getCurrentIndex());
        // The status shows the position counted from 1, so index 1 appears as "2/3".
        assertTrue(frame.getStatusText().contains("2/3"));
        assertArrayEquals(new int[] {1}, panel.getSelectedIndexes());
    }

    @Test
    public void goToPageCentralizesCurrentCell() throws Exception {
        onEdt(() -> {
            panel.setCurrentIndex(0);
            // A 2x2 page grid gives four pages, and updateStatusBar must report record 0 as being
            // on page 1.
            panel.getMol().getDocument().setPageSettings(new PageSettings(2, 2));
            panel.updateStatusBar();
        });
        assertTrue(frame.getStatusText().endsWith("Page 1/4"));
        // Posted because the Go to Page dialog blocks the calling thread until it closes.
        SwingUtilities.invokeLater(() -> panel.menuAction("goToPage"));
        JTextField tf = waitFor("dialog", () -> find(window(c -> c instanceof JTextField
                && SwingUtilities.getWindowAncestor(c) instanceof Dialog), JTextField.class, x -> true));
        // Pages are typed counting from 1, so "2" becomes selected page index 1.
        type(tf, "2");
        JButton ok = find(SwingUtilities.getWindowAncestor(tf), JButton.class, b -> "OK".equals(b.getText()));
        SwingUtilities.invokeLater(ok::doClick);
        waitFor("page 2", () -> frame.getStatusText().endsWith("Page 2/4"));
        assertEquals(1, panel.getDocument().getPageSettings().getSelectedPage());
    }

    /**
     * Splitting at the "$$$$" record delimiter leaves the text after the last delimiter as an
     * extra piece, so n records give n+1 pieces. A missing file gives an empty array, so waitFor
     * keeps polling until the file appears.
     */
    private static String[] records(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\\$\\$\\$\\$")
                : new String[0];
    }

    /** Picks out in the save chooser that the menu item opens. */
    private static void saveFromMenu(String item, File out) throws Exception {
        // The menu item is found by its text and clicked later on the event dispatch thread, since
        // the file chooser it opens blocks.
        SwingUtilities.invokeLater(() -> menuItem(frame.getJMenuBar(), item).doClick());
        JFileChooser ch = waitFor("chooser", () -> find(window(c -> c instanceof JFileChooser),
                JFileChooser.class, x -> true));
        onEdt(() -> {
            ch.setSelectedFile(out);
            // approveSelection closes the chooser as if Save had been pressed with the file set
            // just before.
            ch.approveSelection();
        });
    }

    @Test
    public void saveAllAndSaveSelectedWriteTheCells() throws Exception {
        File all = new File(home, "all.sdf");
        saveFromMenu("Save All...", all);
        // Four pieces means all three records were written.
        waitFor("all", () -> records(all).length == 4);
        String[] r = records(all);
        assertTrue(r[0].contains("m1") && r[1].contains("m2") && r[2].contains("m3"));

        // Save Selected asks the records ("1,3") before the chooser.
        SwingUtilities.invokeLater(() -> menuItem(frame.getJMenuBar(), "Save Selected...").doClick());
        // Save Selected first asks for record numbers, counted from 1, in an option pane with an
        // editable field.
        JTextField tf = waitFor("records", () -> find(window(c -> c instanceof JOptionPane),
                JTextField.class, x -> x.isEditable()));
        onEdt(() -> tf.setText("1,3"));
        JButton ok = find(SwingUtilities.getWindowAncestor(tf), JButton.class, b -> "OK".equals(b.getText()));
        SwingUtilities.invokeLater(ok::doClick);
        File some = new File(home, "some.sdf");
        JFileChooser ch = waitFor("chooser", () -> find(window(c -> c instanceof JFileChooser),
                JFileChooser.class, x -> true));
        onEdt(() -> {
            ch.setSelectedFile(some);
            ch.approveSelection();
        });
        // Three pieces means two records, the first and the third.
        waitFor("some", () -> records(some).length == 3);
        r = records(some);
        assertTrue(r[0].contains("m1") && r[1].contains("m3"));

        // The written file reads back as cells.
        onEdt(() -> panel.readFile(some));
        assertEquals(2, panel.getMolCount());
        assertEquals("m3", panel.getMol(1).getProperty("ID"));
        // Reloads the original file so other tests still see three cells.
        onEdt(() -> panel.readFile(new File(home, "many.sdf")));
        assertEquals(3, panel.getMolCount());
    }

    @Test
    public void saveAfterSaveAsOverwritesCurrentRecordOfFileShown() throws Exception {
        // Four carbon chains with one to four atoms make each record recognizable by its atom
        // count.
        File f = writeSdf(home, "four.sdf", true, "C", "CC", "CCC", "CCCC");
        onEdt(() -> {
            panel.readFile(f);
            panel.setCurrentIndex(1);
        });
        File x = new File(home, "x.mol");
        saveFromMenu("Save As...", x);
        // Save As writes only the current record, index 1 with two atoms, into x.mol.
        waitFor("x.mol", () -> atoms(x).equals(List.of(2)));

        Molecule benzene = MolImporter.importMol("c1ccccc1", "smiles");
        onEdt(() -> panel.setMol(benzene));
        SwingUtilities.invokeLater(() -> menuItem(frame.getJMenuBar(), "Save").doClick());
        // Answers the question dialog by choosing "Overwrite".
        answer("Overwrite", null, "Overwrite the current structure in the file");
        // Only the second record is replaced by the six benzene atoms, and x.mol keeps its two
        // atoms, so Save targets the file shown and not the last Save As file.
        waitFor("record 2", () -> atoms(f).equals(List.of(1, 6, 3, 4)));
        String[] r = records(f);
        assertTrue(r[0].contains("m1") && r[2].contains("m3") && r[3].contains("m4"));
        assertEquals(List.of(2), atoms(x));
        onEdt(() -> panel.readFile(new File(home, "many.sdf")));
    }
}
