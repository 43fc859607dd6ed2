/*
 * Drives LoadSave end to end in a real Swing sketcher frame, on files written under a temporary
 * home folder. Each test clicks a File menu item, picks a file in the JFileChooser, answers the
 * dialogs that follow by title and button text, and then polls the panel or the file on disk until
 * the expected atom counts appear. Menu clicks go through invokeLater, because the chooser and the
 * dialogs are modal and would block a waiting call. Every test builds its own sketcher and frame,
 * but all tests share one home folder.
 */
package beldetia.marvin.common.swing.modules;

import static beldetia.marvin.common.swing.PanelTestSupport.*;
import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MoleculeViewAccessory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Open, Save and Save As run from the sketcher's File menu, answering LoadSave's dialogs. */
public class LoadSaveTest {

    /**
     * Shared by all tests, and set once before any of them runs.
     */
    private static File home;

    @BeforeClass
    public static void setUpHome() throws Exception {
        // Also points user.home at this folder, so anything the panel writes under the home folder
        // stays inside the test folder.
        home = tempHome();
    }

    private static SketchPanel sketcher() throws Exception {
        return onEdt(() -> {
            SketchPanel sp = new SketchPanel();
            JFrame fr = new JFrame("test");
            fr.setJMenuBar(sp.createMenuBar());
            fr.getContentPane().add(sp);
            fr.setSize(500, 400);
            fr.setVisible(true);
            return sp;
        });
    }

    private static void menu(SketchPanel p, String item) {
        SwingUtilities.invokeLater(() -> menuItem(SwingUtilities.getRootPane(p).getJMenuBar(), item).doClick());
    }

    private static JFileChooser chooser() throws Exception {
        // window(...) returns null until the chooser is showing; find then returns null for a null
        // root, so waitFor simply tries again.
        return waitFor("chooser", () -> find(window(c -> c instanceof JFileChooser), JFileChooser.class, x -> true));
    }

    /** Picks f in the chooser the menu item opens. */
    private static void choose(SketchPanel p, String item, File f) throws Exception {
        menu(p, item);
        JFileChooser ch = chooser();
        onEdt(() -> {
            ch.setSelectedFile(f);
            ch.approveSelection();
        });
    }

    /** Opens f from the menu and answers the record question. */
    private static SketchPanel open(File f, String records) throws Exception {
        // Opening always starts from a new sketcher, so no earlier molecule or file can satisfy
        // the wait below.
        SketchPanel p = sketcher();
        choose(p, "Open...", f);
        if (records != null) {
            answer("Molecule records to load", records, "OK");
        }
        // Waits only for a non-empty molecule, so it cannot be used for files that load nothing.
        waitFor("molecule", () -> p.getMol().getAtomCount() > 0);
        return p;
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** The text of the gzip file f; fails when f is not gzip. */
    private static String gunzip(File f) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(f))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void openOffersFiltersAndPreviewPickPreselectsRecord() throws Exception {
        File f = writeSdf(home, "three.sdf", false, "C", "CC", "CCC");
        SketchPanel p = sketcher();
        menu(p, "Open...");
        JFileChooser ch = chooser();
        FileFilter[] ff = ch.getChoosableFileFilters();
        // The second filter, not the first, is the all-structure-files filter, and it is the one
        // chosen when the chooser opens.
        assertEquals("ALL_STRUCTURE_FILES", ((MolFileFilter) ff[1]).getFormat());
        assertSame(ff[1], ch.getFileFilter());
        assertEquals("gzip", ((MolFileFilter) ff[ff.length - 1]).getFormat());
        onEdt(() -> ch.setSelectedFile(f));
        // The spinner becomes enabled only after the preview has read the selected file.
        JSpinner sp = waitFor("preview", () -> find(ch.getAccessory(), JSpinner.class, JSpinner::isEnabled));
        assertTrue(ch.getAccessory() instanceof MoleculeViewAccessory);
        onEdt(() -> {
            // Picking record 3 in the preview puts "3" in the record question's text field, and
            // CCC has 3 atoms, so the atom count of 3 confirms that this record was loaded.
            sp.setValue(3);
            ch.approveSelection();
        });
        Dialog d = dialog("Molecule records to load");
        assertEquals("3", find(d, JTextField.class, JTextField::isEditable).getText());
        answer("Molecule records to load", null, "OK");
        waitFor("record 3", () -> p.getMol().getAtomCount() == 3 && f.equals(p.getFile()));
    }

    @Test
    public void openRangeLoadsFragmentsOfOneMoleculeAtMostHundred() throws Exception {
        String[] smi = new String[101];
        java.util.Arrays.fill(smi, "CC");
        File f = writeSdf(home, "many.sdf", false, smi);
        SketchPanel p = sketcher();
        choose(p, "Open...", f);
        // An empty answer is rejected with an input warning, after which the record question is
        // asked again.
        answer("Molecule records to load", "", "OK");
        answer("Input warning", null, "OK");
        answer("Molecule records to load", "2-4", "OK");
        // Records 2 to 4 are three CC records, so 3 × 2 = 6 atoms in one molecule of three
        // fragments. Because several records were merged, the panel keeps no file.
        waitFor("fragments", () -> p.getMol().getAtomCount() == 6);
        assertEquals(3, p.getMol().getFragCount(1));
        assertNull(p.getFile());
    }

    @Test
    public void openReportsEmptyMissingAndUnreadableFiles() throws Exception {
        File empty = new File(home, "empty.sdf");
        File bad = new File(home, "bad.mol");
        Files.write(empty.toPath(), new byte[0]);
        Files.write(bad.toPath(), "garbage ###\n".getBytes("UTF-8"));
        SketchPanel p = sketcher();
        choose(p, "Open...", empty);
        answer("Empty file", null, "OK");
        // An empty file is reported, but it still becomes the panel's file.
        waitFor("kept", () -> empty.equals(p.getFile()));
        choose(p, "Open...", new File(home, "missing.sdf"));
        answer("File not found", null, "OK");
        choose(p, "Open...", bad);
        answer("Error", null, "OK");
    }

    @Test
    public void openMrvWithGuiSettingsAsksBeforeApplying() throws Exception {
        SketchPanel p = open(writeSdf(home, "gui.sdf", false, "CCO"), null);
        File mrv = new File(home, "gui.mrv");
        // With this flag set, the saved mrv also holds GUI settings, which the wait checks by
        // finding "atomSize" in it.
        p.setSaveGlobalGUIProperties(true);
        p.getUserSettings().setAtomSize(0.7);
        choose(p, "Save As...", mrv);
        waitFor("saved", () -> mrv.exists() && text(mrv).contains("atomSize"));
        // The size is changed after saving, so the value 0.7 can only come back from the file,
        // after "Yes" is pressed.
        p.getUserSettings().setAtomSize(0.3);
        choose(p, "Open...", mrv);
        answer("Overwrite GUI settings", null, "Yes");
        waitFor("applied", () -> p.getUserSettings().getAtomSize() == 0.7);
    }

    @Test
    public void saveAsOfReactionAfterFailedOpenAsksForFile() throws Exception {
        // A failed read leaves the molfile format and no file; a reaction then asks for .rxn.
        File bad = new File(home, "broken.mol");
        // The counts line declares 2 atoms and 1 bond, but the next line is not an atom line, so
        // the read fails.
        Files.write(bad.toPath(), "\n  x\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\nnot an atom\nM  END\n"
                .getBytes("UTF-8"));
        SketchPanel p = sketcher();
        Molecule r = MolImporter.importMol("CC>>CO", "smiles");
        onEdt(() -> p.setMol(r));
        choose(p, "Open...", bad);
        answer("Error", null, "OK");
        File rxn = new File(home, "r.rxn");
        choose(p, "Save As...", rxn);
        // The reaction makes LoadSave ask how to save several structures; saving them together
        // writes an RXN file, which is recognised by its "$RXN" header.
        answer("Saving multiple structures...", null, "Save as a single file containing all structures together");
        waitFor("rxn", () -> rxn.exists() && text(rxn).contains("$RXN"));
    }

    @Test
    public void saveAsAppendsWithoutNewThread() throws Exception {
        SketchPanel p = open(writeSdf(home, "nothread.sdf", false, "CCO"), null);
        // Makes the save run on the calling thread. The result must match the threaded append test
        // below.
        p.getLoadSave().callback("setInNewThread", Boolean.FALSE);
        File sdf = writeSdf(home, "nothread-target.sdf", false, "C", "CC");
        choose(p, "Save As...", sdf);
        answer("Overwrite", null, "Append structure to the existing file");
        // Appending the 3-atom CCO after records of 1 and 2 atoms gives three records.
        waitFor("appended", () -> atoms(sdf).equals(List.of(1, 2, 3)));
    }

    @Test
    public void saveAsPreselectsMrvAndGuessesExtension() throws Exception {
        SketchPanel p = sketcher();
        Molecule m = MolImporter.importMol("CCO");
        onEdt(() -> p.setMol(m));
        menu(p, "Save As...");
        JFileChooser ch = chooser();
        // With no file yet, the chooser opens with the mrv filter and a .mrv file name.
        assertEquals("mrv", ((MolFileFilter) ch.getFileFilter()).getFormat());
        assertTrue(ch.getSelectedFile().getName().endsWith(".mrv"));
        onEdt(() -> {
            for (FileFilter x : ch.getChoosableFileFilters()) {
                if ("sdf".equals(((MolFileFilter) x).getFormat())) {
                    ch.setFileFilter(x);
                }
            }
        });
        // Switching the filter renames the proposed file to the new format's extension.
        assertEquals("untitled_molecule_file.sdf", ch.getSelectedFile().getName());
        onEdt(() -> {
            // A name without an extension gets the chosen filter's extension, so "guessed.sdf" is
            // written.
            ch.setSelectedFile(new File(home, "guessed"));
            ch.approveSelection();
        });
        File out = new File(home, "guessed.sdf");
        waitFor("written", () -> out.equals(p.getFile()) && atoms(out).size() == 1);
    }

    @Test
    public void saveAsConfirmsOverwriteAndWritesPdfAnew() throws Exception {
        SketchPanel p = open(writeSdf(home, "pdf.sdf", false, "CCO"), null);
        File mol = writeSdf(home, "exists.mol", false, "C");
        File pdf = new File(home, "exists.pdf");
        Files.write(pdf.toPath(), "old".getBytes("UTF-8"));
        choose(p, "Save As...", mol);
        // Answering "No" shows the chooser again instead of saving.
        answer("File exists", null, "No");
        JFileChooser ch = chooser();
        onEdt(() -> {
            ch.setSelectedFile(pdf);
            ch.approveSelection();
        });
        answer("File exists", null, "Yes");
        // The PDF replaces the old text instead of being appended, and the mol file refused above
        // still has its 1 atom.
        waitFor("pdf", () -> text(pdf).startsWith("%PDF"));
        assertEquals(1, (int) atoms(mol).get(0));
    }

    @Test
    public void save2DMoleculeAsXyzAsksFirst() throws Exception {
        SketchPanel p = open(writeSdf(home, "flat.sdf", false, "CCO"), null);
        File xyz = new File(home, "flat.xyz");
        choose(p, "Save As...", xyz);
        // writeSdf makes 2D coordinates, so xyz output prompts first; after "Yes", the 3 atoms of
        // CCO are saved.
        answer("Don't save a 2D molecule in a 3D format", null, "Yes");
        waitFor("xyz", () -> xyz.equals(p.getFile()) && atoms(xyz).equals(List.of(3)));
    }

    @Test
    public void saveOverwritesAnotherRecordOfOpenedFile() throws Exception {
        File f = writeSdf(home, "rec.sdf", false, "C", "CC", "CCC");
        // Record 2 (CC, 2 atoms) is loaded, and the panel keeps the file as its own.
        SketchPanel p = open(f, "2");
        waitFor("file", () -> f.equals(p.getFile()));
        menu(p, "Save");
        answer("Overwrite", null, "Overwrite another structure in the file");
        answer("Enter position", "3", "OK");
        // Position 3 is replaced by the 2-atom record, so the counts go from 1, 2, 3 to 1, 2, 2.
        waitFor("overwritten", () -> atoms(f).equals(List.of(1, 2, 2)));
    }

    @Test
    public void saveAsAppendsToTextFileAndInsertsIntoMrv() throws Exception {
        SketchPanel p = open(writeSdf(home, "app.sdf", false, "CCO"), null);
        File sdf = writeSdf(home, "target.sdf", false, "C", "CC");
        choose(p, "Save As...", sdf);
        answer("Overwrite", null, "Append structure to the existing file");
        waitFor("appended", () -> atoms(sdf).equals(List.of(1, 2, 3)));
        // The appended text must not add a byte order mark inside the SDF.
        assertFalse(text(sdf).contains("\uFEFF"));

        // Loading the range 1-2 gives two structures, so the mrv save asks how to store them;
        // "separately" keeps two records.
        SketchPanel q = open(writeSdf(home, "two.sdf", false, "C", "CC"), "1-2");
        File mrv = new File(home, "two.mrv");
        choose(q, "Save As...", mrv);
        answer("Saving multiple structures...", null, "Save as a single file containing all structures separately");
        waitFor("mrv", () -> atoms(mrv).equals(List.of(1, 2)));
        choose(p, "Save As...", mrv);
        answer("Overwrite", null, "Append structure to the existing file");
        // The mrv is not simply appended to: the new record goes inside the document, which still
        // ends with the closing cml tag.
        waitFor("inserted", () -> atoms(mrv).equals(List.of(1, 2, 3)));
        assertTrue(text(mrv).trim().endsWith("</cml>"));
    }

    @Test
    public void severalFragmentsSaveAsSeparateFiles() throws Exception {
        SketchPanel p = open(writeSdf(home, "frags.sdf", false, "C.CC"), null);
        choose(p, "Save As...", new File(home, "part.mol"));
        // C.CC has two fragments; each one is written to name_index.mol, and the name that was
        // entered is never written.
        answer("Saving multiple structures...", null,
                "Save all structures as separate files (if filename_idx.format exists this option will overwrite it!)");
        // Waits for the last part, then checks both parts: 1 atom and 2 atoms.
        waitFor("parts", () -> atoms(new File(home, "part_2.mol")).size() == 1);
        assertEquals(List.of(1), atoms(new File(home, "part_1.mol")));
        assertEquals(List.of(2), atoms(new File(home, "part_2.mol")));
        assertFalse(new File(home, "part.mol").exists());
    }

    @Test
    public void gzipSavesCompressedAndSaveIntoOpenedGzipKeepsIt() throws Exception {
        SketchPanel p = open(writeSdf(home, "gz.sdf", false, "CCO"), null);
        File out = new File(home, "out.sdf.gz");
        choose(p, "Save As...", out);
        // A .gz name is enough to save compressed without any question; gunzip fails on anything
        // that is not gzip.
        waitFor("saved", () -> out.equals(p.getFile()) && atoms(out).equals(List.of(3)));
        assertTrue(gunzip(out).contains("$$$$"));

        File gz = new File(home, "three.sdf.gz");
        try (OutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
            o.write(Files.readAllBytes(writeSdf(home, "three.sdf", false, "C", "CC", "CCC").toPath()));
        }
        SketchPanel q = open(gz, "2");
        waitFor("file", () -> gz.equals(q.getFile()));
        menu(q, "Save");
        answer("Overwrite", null, "Append structure to the existing file");
        // Appending to a gzip file that was opened keeps its three records and adds record 2 (2
        // atoms) at the end.
        waitFor("appended", () -> atoms(gz).equals(List.of(1, 2, 3, 2)));
        menu(q, "Save");
        answer("Overwrite", null, "Replace the whole file");
        waitFor("replaced", () -> atoms(gz).equals(List.of(2)));
        // Replacing the whole file leaves one record, and the file is still gzip.
        assertTrue(gunzip(gz).contains("$$$$"));
    }
}
