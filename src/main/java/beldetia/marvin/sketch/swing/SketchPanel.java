package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The sketcher panel: one document shown in a SketchCanvas, with a status bar of the file and
 * the page. Structures are opened, saved, copied and viewed; there is no structure editing.
 */
public class SketchPanel extends MolPanel {

    private static final long serialVersionUID = 1L;

    private final SketchCanvas canvas;
    private final JLabel statusBar = new JLabel(" ");
    private Molecule mol = new Molecule();

    public SketchPanel() {
        setLayout(new BorderLayout());
        canvas = new SketchCanvas(this);
        add(canvas, BorderLayout.CENTER);
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        add(statusBar, BorderLayout.SOUTH);
        canvas.setMol(mol);
        updateStatusBar();
    }

    protected String getProgramName() {
        return "Sketch";
    }

    protected String getSettingsPrefix() {
        return "sketch";
    }

    public SketchCanvas getCanvas() {
        return canvas;
    }

    protected MolCanvas[] getCanvases() {
        return new MolCanvas[] {canvas};
    }

    protected MolCanvas getCurrentCanvas() {
        return canvas;
    }

    public Molecule getMol() {
        return mol;
    }

    /** Shows m (null: an empty molecule). */
    public void setMol(Molecule m) {
        mol = m != null ? m : new Molecule();
        canvas.setMol(mol);
        updateStatusBar();
    }

    public MDocument getDocument() {
        return mol.getDocument();
    }

    public int getMolCount() {
        return 1;
    }

    public Molecule getMol(int i) {
        if (i != 0) {
            throw new IndexOutOfBoundsException("Molecule " + i + " of 1");
        }
        return mol;
    }

    /** Four elements, so LoadSave loads the molecule itself. */
    protected Object[] createOpenCommand(File f) {
        return new Object[] {f, null, "open", null};
    }

    protected void showFromLoadSave(File f, Molecule m) {
        if (m != null && m != mol) {
            setMol(m);
        }
        if (f != null) {
            setFile(f);
        }
    }

    protected void pasteMol(Molecule m) {
        setMol(m);
    }

    /** View > Go to Page: a new IntegerDialog on the document's page settings. */
    protected void goToPage() {
        IntegerDialog d = new IntegerDialog();
        d.callback("setSketchPanel", this);
        d.callback("setDocument", getDocument());
        d.callback("setSketchCanvas", canvas);
        d.callback("show", null);
    }

    /** Moves the view to the middle of the selected page of ps (see SketchCanvas.centralize). */
    public void centraliseSelectedPage(PageSettings ps) {
        canvas.centralize(ps);
    }

    /** Shows the file name and, for a multipage document, "Page i/n". */
    public void updateStatusBar() {
        File f = getFile();
        statusBar.setText((f != null ? f.getName() : "untitled") + PagesActions.pageStatus(getDocument()));
    }

    /** The status bar text. */
    public String getStatusText() {
        return statusBar.getText();
    }

    /**
     * Opens the sketcher in a window and the file given as argument (the sketcher holds one
     * document); closing the window ends the program.
     */
    public static void main(final String[] args) {
        ClipboardHandler.startPermanentResources();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                loadSkin();
                final SketchPanel p = new SketchPanel();
                JFrame frame = new JFrame("Sketch");
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        p.exit();
                    }
                });
                frame.setJMenuBar(p.createMenuBar());
                frame.getContentPane().add(p);
                frame.pack();
                frame.setVisible(true);
                if (args.length > 0) {
                    p.openFile(new File(args[0]));
                }
            }
        });
    }
}
