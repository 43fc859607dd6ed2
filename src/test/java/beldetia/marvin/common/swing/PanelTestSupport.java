package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Helpers of the panel GUI tests: a temporary home folder, input files, and finding and
 * driving windows on the event thread.
 */
public final class PanelTestSupport {

    private PanelTestSupport() {
    }

    /** Points user.home at a new temporary folder and returns it. */
    public static File tempHome() throws IOException {
        File home = Files.createTempDirectory("panels").toFile();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    /** Writes an SDF of the SMILES with 2D coordinates; data field "ID" = "m1", "m2"... if data. */
    public static File writeSdf(File dir, String name, boolean data, String... smiles) throws Exception {
        File f = new File(dir, name);
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        try (SDFWriter w = new SDFWriter(new FileWriter(f))) {
            for (int i = 0; i < smiles.length; i++) {
                IAtomContainer ac = sp.parseSmiles(smiles[i]);
                new StructureDiagramGenerator().generateCoordinates(ac);
                ac.setProperty(CDKConstants.TITLE, "mol" + (i + 1));
                if (data) {
                    ac.setProperty("ID", "m" + (i + 1));
                }
                w.write(ac);
            }
        }
        return f;
    }

    /** Runs r on the event thread and waits. */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Computes c on the event thread. */
    public static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> ref = new AtomicReference<T>();
        AtomicReference<Exception> err = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ref.set(c.call());
            } catch (Exception ex) {
                err.set(ex);
            }
        });
        if (err.get() != null) {
            throw err.get();
        }
        return ref.get();
    }

    /** Polls c on the event thread until it gives non-null and not false; fails after 10 s. */
    public static <T> T waitFor(String what, Callable<T> c) throws Exception {
        for (int i = 0; i < 200; i++) {
            T v = onEdt(c);
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** A showing window that has a component matching p. */
    public static Window window(Predicate<Component> p) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && find(w, Component.class, p) != null) {
                return w;
            }
        }
        return null;
    }

    /** The first component of type cls under root (root included) matching p, or null. */
    public static <T extends Component> T find(Component root, Class<T> cls, Predicate<? super T> p) {
        if (cls.isInstance(root) && p.test(cls.cast(root))) {
            return cls.cast(root);
        }
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component c : children) {
            T t = find(c, cls, p);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The menu item labelled text anywhere in bar. */
    public static JMenuItem menuItem(JMenuBar bar, String text) {
        JMenuItem it = find(bar, JMenuItem.class, m -> text.equals(m.getText()));
        if (it == null) {
            throw new AssertionError("no menu item " + text);
        }
        return it;
    }

    /** Types text into t and leaves the field, on the event thread. */
    public static void type(JTextField t, String text) throws Exception {
        onEdt(() -> {
            t.setText(text);
            for (FocusListener l : t.getFocusListeners()) {
                l.focusLost(new FocusEvent(t, FocusEvent.FOCUS_LOST));
            }
        });
    }

    /** Waits for the showing dialog titled title. */
    public static Dialog dialog(String title) throws Exception {
        return waitFor(title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                    return (Dialog) w;
                }
            }
            return null;
        });
    }

    /** Presses the button in the dialog titled title, after typing text when it is not null. */
    public static void answer(String title, String text, String button) throws Exception {
        Dialog d = dialog(title);
        if (text != null) {
            onEdt(() -> find(d, JTextField.class, JTextField::isEditable).setText(text));
        }
        AbstractButton b = find(d, AbstractButton.class, x -> button.equals(x.getText()));
        SwingUtilities.invokeLater(b::doClick);
        waitFor("closed " + title, () -> !d.isShowing());
    }

    /** Atom counts of the records of f; none while f is missing or half written. */
    public static List<Integer> atoms(File f) {
        List<Integer> l = new ArrayList<Integer>();
        try {
            MolImporter imp = new MolImporter(f.getPath());
            for (Molecule m; (m = imp.read()) != null; ) {
                l.add(m.getAtomCount());
            }
            imp.close();
        } catch (Exception ex) {
            l.clear();
        }
        return l;
    }
}
