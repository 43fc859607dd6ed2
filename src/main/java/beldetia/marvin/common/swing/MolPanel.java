package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.common.swing.modules.AboutDialogImpl;
import beldetia.marvin.common.swing.modules.JavaHelp;
import beldetia.marvin.common.swing.modules.LoadSave;
import beldetia.marvin.common.swing.modules.Preferences;
import beldetia.marvin.help.HelpResource;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorWriter;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.DPoint3;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.layout.StructureDiagramGenerator;

/**
 * Base panel of the sketcher and the viewer. It holds the user settings, the error display, the
 * current file, the GUI properties, the recent files and the display options (implicit-H level,
 * mouse drag mode), builds the menu bar and drives the modules behind it (LoadSave, JavaHelp,
 * IntegerDialog, Preferences, AboutDialogImpl, ImplicitHActions, ClipboardHandler). The modules
 * call back through {@link #callback(String, Object)}.
 */
public abstract class MolPanel extends JPanel implements CallbackIface {

    private static final long serialVersionUID = 1L;

    /** Mouse drag zooms (vertical) or rotates in plane (horizontal). */
    public static final int NAV_ZOOMROT = 0x08;
    /** Mouse drag rotates in the screen plane. */
    public static final int NAV_ROTZ = 0x10;
    /** Mouse drag rotates in 3D. */
    public static final int NAV_ROT3D = 0x18;
    /** The navigation mode bits of the display options. */
    public static final int NAV_MASK = 0x38;

    /** Implicit hydrogen levels; the index is the level. */
    public static final String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};

    /** The shared GUI bundle (button and menu labels). */
    public static final ResourceBundle GRESOURCES =
            getResourceBundle("beldetia.marvin.common.swing.resources.GResources");

    /** Name of the settings file in the dot folder. */
    public static final String SETTINGS_FILE = "settings.properties";

    private final UserSettings userSettings;
    private final ErrorDisplay errorDisplay;
    private final LoadSave loadSave;
    private final JavaHelp javaHelp;
    private MPropertyContainer guiProperties = new MPropertyContainer();
    private volatile File file;
    private Frame parentFrame;
    private final List<File> recentFiles = new ArrayList<File>();
    private JMenu recentMenu;
    private ImplicitHActions implicitHActions;
    private JRadioButtonMenuItem[] navItems;
    private SaveImageTool saveImageTool;
    private String anyBond;
    private volatile Molecule loadedMol;

    /**
     * Loads the user settings and the recent file list and connects the LoadSave and JavaHelp
     * modules.
     */
    protected MolPanel() {
        userSettings = new UserSettings(SETTINGS_FILE);
        errorDisplay = new ErrorDisplay(this);
        for (int i = 0; ; i++) {
            String s = userSettings.getProperty(getSettingsPrefix() + "RecentFile." + i);
            if (s == null) {
                break;
            }
            recentFiles.add(new File(s));
        }
        loadSave = new LoadSave();
        loadSave.callback("setMolPanel", this);
        File dir = userSettings.getLoadWorkingDir();
        String loc = userSettings.getLoadSaveLocation();
        if ("saveLastLocation".equals(loc)) {
            String last = userSettings.getProperty("lastLocation");
            dir = last != null ? new File(last) : null;
        }
        if (dir != null && dir.isDirectory() && !"saveStartupLocation".equals(loc)) {
            loadSave.callback("setCwd", dir);
        }
        javaHelp = new JavaHelp();
        javaHelp.callback("setMolPanel", this);
        anyBond = getDefaultAnyBond();
    }

    /**
     * Loads the properties bundle of the named class (e.g. "...modules.Preferences" gives
     * Preferences.properties next to the class).
     *
     * @throws java.util.MissingResourceException if there is none
     */
    public static ResourceBundle getResourceBundle(String className) {
        return ResourceBundle.getBundle(className, Locale.getDefault(), MolPanel.class.getClassLoader(),
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    // ------------------------------------------------------------------ subclass parts

    /** "Sketch" or "View": the About program name and the help topic. */
    protected abstract String getProgramName();

    /** "sketch" or "view": prefix of the program's own settings. */
    protected abstract String getSettingsPrefix();

    /** The canvases whose painters show the display settings. */
    protected abstract MolCanvas[] getCanvases();

    /** The canvas that Export Image saves. */
    protected abstract MolCanvas getCurrentCanvas();

    /** The current molecule (of the current cell in the viewer). */
    public abstract Molecule getMol();

    /** Shows m as the current molecule. */
    public abstract void setMol(Molecule m);

    /** The document of the current molecule. */
    public abstract MDocument getDocument();

    public abstract int getMolCount();

    /** Molecule i, 0-based. */
    public abstract Molecule getMol(int i);

    /** The open command handed to LoadSave for f (null: ask with the chooser). */
    protected abstract Object[] createOpenCommand(File f);

    /** Takes over what LoadSave opened or reports: the file f and its molecule m (may be null). */
    protected abstract void showFromLoadSave(File f, Molecule m);

    /** Adds a pasted molecule. */
    protected abstract void pasteMol(Molecule m);

    /** Opens the Go to Page dialog. */
    protected abstract void goToPage();

    /** Shows the current file and page in the status bar. */
    public abstract void updateStatusBar();

    // ------------------------------------------------------------------ callbacks

    /**
     * Answers the modules: "getDebug" gives the debug level; "setFileFromLoadSave" takes the file
     * and molecule from the LoadSave; "savePerformed" records the saved file; "saveAll" and
     * "saveMore" write the molecules through the LoadSave.
     */
    public Object callback(String cmd, Object arg) {
        if ("getDebug".equals(cmd)) {
            return Integer.getInteger("beldetia.marvin.debug", 0);
        } else if ("setFileFromLoadSave".equals(cmd)) {
            CallbackIface ls = (CallbackIface) arg;
            final File f = (File) ls.callback("getFile", null);
            Molecule lm = (Molecule) ls.callback("getMol", null);
            final Molecule m = lm != null && lm == loadedMol ? lm : null;
            loadedMol = null;
            File cwd = (File) ls.callback("getCwd", null);
            if (cwd != null) {
                userSettings.setProperty("lastLocation", cwd.getPath());
            }
            runOnEventThread(new Runnable() {
                public void run() {
                    showFromLoadSave(f, m);
                }
            });
        } else if ("savePerformed".equals(cmd)) {
            final File f = (File) ((CallbackIface) arg).callback("getFile", null);
            runOnEventThread(new Runnable() {
                public void run() {
                    if (f != null && f.exists()) {
                        addRecentFile(f);
                    }
                    updateStatusBar();
                }
            });
        } else if ("saveAll".equals(cmd) || "saveMore".equals(cmd)) {
            Object[] a = (Object[]) arg;
            writeMols((File) a[0], (String) a[1], (CallbackIface) a[2], (int[]) a[4]);
        }
        return null;
    }

    private static void runOnEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Writes the molecules at the 0-based indexes (all when null) into f: the export module's
     * header, one body per molecule and its footer, through the LoadSave "simpleWrite".
     */
    protected void writeMols(File f, String fmt, CallbackIface ls, int[] indexes) {
        if (indexes == null) {
            indexes = new int[getMolCount()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = i;
            }
        }
        try {
            MolExportModule cv = MFileFormatUtil.createExportModule(fmt);
            if (cv == null) {
                throw new IOException("Cannot load export module for `" + fmt + "'");
            }
            List<Object> parts = new ArrayList<Object>();
            parts.add(cv.open(fmt));
            for (int i : indexes) {
                parts.add(cv.convert(getMol(i)));
            }
            parts.add(cv.close());
            ls.callback("simpleWrite", new Object[] {f, join(parts), Boolean.FALSE});
        } catch (Exception ex) {
            errorDisplay.error("Cannot write file " + f.getName(), ex);
        }
    }

    /** Joins Strings into a String, or anything with a byte[] among them into bytes. */
    private static Object join(List<Object> parts) throws IOException {
        boolean binary = false;
        for (Object o : parts) {
            binary |= o instanceof byte[];
        }
        if (!binary) {
            StringBuilder sb = new StringBuilder();
            for (Object o : parts) {
                if (o != null) {
                    sb.append(o);
                }
            }
            return sb.toString();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object o : parts) {
            if (o instanceof byte[]) {
                out.write((byte[]) o);
            } else if (o != null) {
                out.write(o.toString().getBytes("UTF-8"));
            }
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ file commands

    /** The LoadSave module of this panel. */
    public LoadSave getLoadSave() {
        return loadSave;
    }

    /** Opens f, or asks for a file when f is null. */
    public void openFile(File f) {
        loadSave.callback("setCommand", createOpenCommand(f));
    }

    /** File > Save: writes the current molecule into the current file (asks when there is none). */
    public void save() {
        loadSave.callback("setCommand", new Object[] {getFile(), null, "save", getMol()});
    }

    /** File > Save As. */
    public void saveAs() {
        loadSave.callback("setCommand", new Object[] {getFile(), null, "saveAs", getMol()});
    }

    /** File > Export Image: asks file and format, then the current canvas writes the image. */
    public void exportImage() {
        MolCanvas c = getCurrentCanvas();
        if (c != null && getSaveImageTool().askFile()) {
            c.saveImage();
        }
    }

    /** The image export tool of this panel; it keeps the last directory and format. */
    public SaveImageTool getSaveImageTool() {
        if (saveImageTool == null) {
            saveImageTool = new SaveImageTool(this, "png");
        }
        return saveImageTool;
    }

    public File getFile() {
        return file;
    }

    /** Sets the current file (null: none); a file also goes to the recent files. */
    public void setFile(final File f) {
        file = f;
        runOnEventThread(new Runnable() {
            public void run() {
                if (f != null && f.exists()) {
                    addRecentFile(f);
                }
                updateStatusBar();
            }
        });
    }

    /** The recent files, most recent first. */
    public List<File> getRecentFiles() {
        return new ArrayList<File>(recentFiles);
    }

    /** Puts f at the top of the recent files. */
    public void addRecentFile(File f) {
        File a = f.getAbsoluteFile();
        recentFiles.remove(a);
        recentFiles.add(0, a);
        storeRecentFiles();
    }

    /** Drops f from the recent files (after it could not be read). */
    public void removeRecentFile(File f) {
        if (f != null) {
            recentFiles.remove(f.getAbsoluteFile());
            storeRecentFiles();
        }
    }

    private int getRecentFileListSize() {
        return "view".equals(getSettingsPrefix()) ? userSettings.getViewRecentFileListSize()
                : userSettings.getSketchRecentFileListSize();
    }

    private void storeRecentFiles() {
        int max = Math.max(1, getRecentFileListSize());
        while (recentFiles.size() > max) {
            recentFiles.remove(recentFiles.size() - 1);
        }
        String prefix = getSettingsPrefix() + "RecentFile.";
        for (int i = 0; userSettings.getProperty(prefix + i) != null; i++) {
            userSettings.setProperty(prefix + i, null);
        }
        for (int i = 0; i < recentFiles.size(); i++) {
            userSettings.setProperty(prefix + i, recentFiles.get(i).getPath());
        }
        runOnEventThread(new Runnable() {
            public void run() {
                updateRecentFileListMenu();
            }
        });
    }

    /** Rebuilds File > Recent Files after the list or its size changed. */
    public void updateRecentFileListMenu() {
        int max = Math.max(1, getRecentFileListSize());
        if (recentFiles.size() > max) {
            storeRecentFiles();
            return;
        }
        if (recentMenu == null) {
            return;
        }
        recentMenu.removeAll();
        for (int i = 0; i < recentFiles.size(); i++) {
            final File f = recentFiles.get(i);
            JMenuItem item = new JMenuItem((i + 1) + " " + f.getName());
            item.setToolTipText(f.getPath());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openFile(f);
                }
            });
            recentMenu.add(item);
        }
        recentMenu.setEnabled(!recentFiles.isEmpty());
    }

    /**
     * Called by LoadSave on a freshly loaded molecule: a molecule without coordinates gets a 2D
     * layout. The molecule is remembered, so only it is taken over from "setFileFromLoadSave"
     * (after a failed read LoadSave reports an older molecule).
     */
    public void prepareMol(Molecule m) {
        layout(m);
        loadedMol = m;
    }

    /** Gives a molecule without coordinates a 2D layout. */
    protected static void layout(Molecule m) {
        if (m != null && m.getDim() == 0 && m.getAtomCount() > 0) {
            try {
                new StructureDiagramGenerator().generateCoordinates(m.getAtomContainer());
            } catch (Exception ex) {
                System.err.println("Cannot lay out " + m.getName() + ": " + ex.getMessage());
            }
        }
    }

    /**
     * The center of the bounding box of m's atoms in molecule coordinates (3D coordinates when
     * present, else 2D with z 0); the origin for an empty molecule.
     */
    public static DPoint3 moleculeCenter(MoleculeGraph m) {
        DPoint3 c = new DPoint3();
        if (!(m instanceof Molecule) || m.getAtomCount() == 0) {
            return c;
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (IAtom a : ((Molecule) m).getAtomContainer().atoms()) {
            double[] p;
            if (a.getPoint3d() != null) {
                p = new double[] {a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z};
            } else if (a.getPoint2d() != null) {
                p = new double[] {a.getPoint2d().x, a.getPoint2d().y, 0};
            } else {
                continue;
            }
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        if (min[0] <= max[0]) {
            c.x = (min[0] + max[0]) / 2;
            c.y = (min[1] + max[1]) / 2;
            c.z = (min[2] + max[2]) / 2;
        }
        return c;
    }

    // ------------------------------------------------------------------ edit commands

    /** Edit > Copy: the current molecule in the default clipboard formats. */
    public void copy() {
        Molecule m = getMol();
        if (m != null) {
            ClipboardHandler.putMoleculeToClipboard(m, new Properties());
        }
    }

    /** Edit > Copy As: the user picks one format. */
    public void copyAs() {
        Molecule m = getMol();
        List<String> names = ClipboardHandler.getCopyAsTransferableNames();
        if (m == null || names.isEmpty()) {
            return;
        }
        Object fmt = JOptionPane.showInputDialog(this, GRESOURCES.getString("copyAsFormat"),
                GRESOURCES.getString("copyAs"), JOptionPane.QUESTION_MESSAGE, null,
                names.toArray(), names.get(0));
        if (fmt != null) {
            ClipboardHandler.putMoleculeToClipboard(m, new Properties(), fmt.toString());
        }
    }

    /** Edit > Paste: a molecule, or text read as a molecule. */
    public void paste() {
        String url = userSettings.getImageImportServiceURL();
        try {
            Object o = ClipboardHandler.getObjectFromClipboard(url == null || url.isEmpty() ? null : url);
            Molecule m = null;
            if (o instanceof Molecule) {
                m = (Molecule) o;
            } else if (o instanceof String) {
                m = MolImporter.importMol((String) o);
            }
            if (m != null) {
                layout(m);
                pasteMol(m);
            }
        } catch (IOException ex) {
            errorDisplay.error("Cannot paste", ex);
        }
    }

    /** Edit > Preferences; the changed settings are saved and shown. */
    public void showPreferences() {
        new Preferences().show(this, null, null);
        saveSettings();
        updateDisplay();
    }

    // ------------------------------------------------------------------ help

    /** Help > Help Contents: the program's topic in the JavaHelp window. */
    public void showHelp() {
        if (Boolean.TRUE.equals(javaHelp.callback("doJavaHelp", null))) {
            javaHelp.callback("setHelpID", getProgramName());
            javaHelp.callback("setDisplayed", Boolean.TRUE);
        } else {
            errorDisplay.error("Help is not available", null);
        }
    }

    /** The JavaHelp module of this panel. */
    public JavaHelp getJavaHelp() {
        return javaHelp;
    }

    /** Help > About. */
    public void showAbout() {
        AboutDialogImpl about = new AboutDialogImpl();
        about.setParent(SwingUtilities.getWindowAncestor(this));
        about.setProgramName(getProgramName());
        about.setVersion(VersionInfo.getVersion());
        about.show();
    }

    /** Makes button open the help topic helpID. */
    public void enableHelpOnButton(JComponent button, String helpID) {
        if (!Boolean.TRUE.equals(javaHelp.callback("doJavaHelp", null))) {
            throw new IllegalStateException("Help is not available");
        }
        javaHelp.callback("enableHelpOnButton", new Object[] {button, helpID});
    }

    /** The help set, relative to the code base of HelpResource. */
    public String getHelpSetLocation() {
        return HelpResource.class.getPackage().getName().replace('.', '/') + "/marvin.hs";
    }

    /** Shows a page of the help set (e.g. "help/datatransfer.html") in the browser. */
    public void showPage(String page) {
        URL u = HelpResource.class.getResource(page);
        try {
            if (u == null) {
                throw new IOException("No help page " + page);
            }
            Desktop.getDesktop().browse(u.toURI());
        } catch (Exception ex) {
            errorDisplay.error("Cannot show " + page, ex);
        }
    }

    // ------------------------------------------------------------------ windows

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    /** Saves the user settings; failures are reported on standard error. */
    public void saveSettings() {
        try {
            userSettings.save("Marvin parameters");
        } catch (IOException ex) {
            System.err.println("Failed to save UserSettings: " + ex.getMessage());
        }
    }

    /** Not an applet: always null. */
    public Object getApplet() {
        return null;
    }

    /** The program parameter name, taken from the system properties. */
    public String getParameter(String name) {
        return System.getProperty(name);
    }

    /** Reads the service configuration shown in the Preferences' Services tab. */
    public ServiceDescriptorReader getServiceDescriptorReader() {
        return new ServiceDescriptorReader();
    }

    /** Writes the service configuration when the Preferences are accepted. */
    public ServiceDescriptorWriter getServiceDescriptorWriter() {
        return new ServiceDescriptorWriter();
    }

    public void setParentFrame(Frame f) {
        parentFrame = f;
    }

    /** The frame set with setParentFrame, else the frame holding this panel (or null). */
    public Frame getParentFrame() {
        if (parentFrame != null) {
            return parentFrame;
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        return w instanceof Frame ? (Frame) w : null;
    }

    /** The dialog holding this panel, or null. */
    public Dialog getParentDialog() {
        Window w = SwingUtilities.getWindowAncestor(this);
        return w instanceof Dialog ? (Dialog) w : null;
    }

    public boolean isParentWindowDialog() {
        return getParentDialog() != null;
    }

    /** File > Exit: saves the settings, releases the clipboard resources and ends the program. */
    public void exit() {
        close();
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
            w.dispose();
        }
        System.exit(0);
    }

    /** Saves the settings and releases the clipboard resources. */
    public void close() {
        saveSettings();
        ClipboardHandler.releasePermanentResources();
    }

    // ------------------------------------------------------------------ display options

    /** Applies the display settings to painter. */
    public void applyDisplaySettings(MolPainter painter) {
        MolPainterCommon c = painter.getCommon();
        c.setAtomFont(userSettings.getAtomFont());
        c.setAtomSize(userSettings.getAtomSize());
        c.setLineWidth(userSettings.getWireThickness());
        c.setCarbonVisibility(getCarbonVisibility());
        c.setImplicitH(getImplicitH());
        c.setDispopts((c.getDispopts() & ~NAV_MASK) | getNavMode());
    }

    /** Applies the display settings to every canvas and repaints. */
    public void updateDisplay() {
        for (MolCanvas c : getCanvases()) {
            applyDisplaySettings(c.getPainter());
            c.repaint();
        }
    }

    /** The implicit-H level, 0..3. */
    public int getImplicitH() {
        String s = userSettings.getProperty("implicitH");
        for (int i = 0; i < IMPLICITH_LEVELS.length; i++) {
            if (IMPLICITH_LEVELS[i].equals(s)) {
                return i;
            }
        }
        return 2;
    }

    /** Sets the implicit-H level (0 off ... 3 all) and repaints. */
    public void doSetImplicitH(int level) {
        userSettings.setProperty("implicitH", IMPLICITH_LEVELS[level]);
        if (implicitHActions != null && implicitHActions.getSelectedIndex() != 3 - level) {
            implicitHActions.setSelectedIndex(3 - level);
        }
        updateDisplay();
    }

    /** The mouse drag mode: NAV_ZOOMROT, NAV_ROTZ or NAV_ROT3D. */
    public int getNavMode() {
        try {
            int n = Integer.parseInt(userSettings.getProperty("navigationMode")) & NAV_MASK;
            return n == NAV_ROTZ || n == NAV_ROT3D ? n : NAV_ZOOMROT;
        } catch (NumberFormatException ex) {
            return NAV_ZOOMROT;
        }
    }

    /** Sets the mouse drag mode (navigation bits of the display options). */
    public void setNavMode(int mode) {
        userSettings.setProperty("navigationMode", Integer.toString(mode & NAV_MASK));
        if (navItems != null) {
            navItems[(getNavMode() >> 3) - 1].setSelected(true);
        }
        updateDisplay();
    }

    public String getCarbonVisibility() {
        return userSettings.getProperty(getSettingsPrefix() + "CarbonVisibility");
    }

    /** "on", "off" or "inChain"; repaints. */
    public void setCarbonVisibility(String cv) {
        userSettings.setProperty(getSettingsPrefix() + "CarbonVisibility", cv);
        updateDisplay();
    }

    public String getLigandOrderVisibility() {
        return userSettings.getProperty(getSettingsPrefix() + "LigandOrderVisibility");
    }

    public void setLigandOrderVisibility(String s) {
        userSettings.setProperty(getSettingsPrefix() + "LigandOrderVisibility", s);
    }

    public void setAtomFont(Font f) {
        userSettings.setAtomFont(f);
        updateDisplay();
    }

    /** Atom label size in molecule units; repaints. */
    public void setAtomsize(double size) {
        userSettings.setAtomSize(size);
        updateDisplay();
    }

    public void setWireThickness(double d) {
        userSettings.setWireThickness(d);
        updateDisplay();
    }

    public void setBondSpacing(double d) {
        userSettings.setBondSpacing(d);
    }

    public void setStickThickness(double d) {
        userSettings.setStickThickness(d);
    }

    public void setBallRadius(double d) {
        userSettings.setBallRadius(d);
    }

    public void setValenceErrorVisible(boolean b) {
        userSettings.setValenceErrorVisible(b);
    }

    public void setValenceErrorVisibleInView(boolean b) {
        userSettings.setValenceErrorVisibleInView(b);
    }

    public void setLonePairsAutoCalc(boolean b) {
        userSettings.setLonePairAutoCalc(b);
    }

    public void setBondDraggedAlong(boolean b) {
        userSettings.setBondDraggedAlong(b);
    }

    public void setDisplayLonePairsAsLine(boolean b) {
        userSettings.setDisplayLonePairsAsLine(b);
    }

    public void setDisplayChargeWithCircle(boolean b) {
        userSettings.setDisplayChargeWithCircle(b);
    }

    public void setCircledChargeFont(Font f) {
        userSettings.setCircledChargeFont(f);
    }

    public void setCircledChargeSize(double d) {
        userSettings.setCircledChargeSize(d);
    }

    public void setFogFactor(int f) {
        userSettings.setFogFactor(f);
    }

    public void setDownWedge(String s) {
        userSettings.setDownWedge(s);
    }

    public void setSketchAnyBond(String s) {
        userSettings.setSketchAnyBond(s);
    }

    public void setViewAnyBond(String s) {
        userSettings.setViewAnyBond(s);
    }

    /** The any-bond style set for this program in the settings. */
    public String getDefaultAnyBond() {
        return "view".equals(getSettingsPrefix()) ? userSettings.getViewAnyBond()
                : userSettings.getSketchAnyBond();
    }

    /** The any-bond style in use. */
    public String getAnyBond() {
        return anyBond;
    }

    public void setAnyBond(String s) {
        anyBond = s;
    }

    public void setCoordinateBondStyle(String s) {
        userSettings.setCoordinateBondStyle(s);
    }

    public void setCoordinateBondStyleAtMulticenter(String s) {
        userSettings.setCoordinateBondStyleAtMulticenter(s);
    }

    /**
     * Sets the look and feel that setSkin saved, if any; the programs call it before they build
     * their window. Preferences is loaded first here, as it keeps the look and feel active then
     * as its default.
     */
    public static void loadSkin() {
        String laf = new UserSettings(SETTINGS_FILE).getProperty("lookAndFeel");
        if (laf != null && !laf.equals(Preferences.DEFAULT_LOOKANDFEEL.getClass().getName())) {
            try {
                UIManager.setLookAndFeel(laf);
            } catch (Exception ex) {
                System.err.println("Cannot set look and feel " + laf + ": " + ex.getMessage());
            }
        }
    }

    /** Switches the look and feel of the window holding this panel. */
    public void setSkin(String lafClassName) {
        try {
            UIManager.setLookAndFeel(lafClassName);
            userSettings.setProperty("lookAndFeel", lafClassName);
            Window w = SwingUtilities.getWindowAncestor(this);
            SwingUtilities.updateComponentTreeUI(w != null ? w : this);
        } catch (Exception ex) {
            errorDisplay.error("Cannot set look and feel " + lafClassName, ex);
        }
    }

    public boolean getSaveGlobalGUIProperties() {
        return userSettings.getSaveGUIPropertiesInMRV();
    }

    public void setSaveGlobalGUIProperties(boolean b) {
        userSettings.setSaveGUIPropertiesInMRV(b);
    }

    /** The GUI properties saved into MRV files: the current display settings. */
    public MPropertyContainer getGlobalGUIProperties() {
        guiProperties.setString("implicitH", IMPLICITH_LEVELS[getImplicitH()]);
        guiProperties.setString("carbonVisibility", getCarbonVisibility());
        guiProperties.setString("atomSize", Double.toString(userSettings.getAtomSize()));
        guiProperties.setString("wireThickness", Double.toString(userSettings.getWireThickness()));
        return guiProperties;
    }

    /** Takes over GUI properties read from a file and shows the display settings among them. */
    public void setGlobalGUIProperties(MPropertyContainer p) {
        guiProperties = p;
        String s = p.getString("implicitH");
        if (s != null) {
            userSettings.setProperty("implicitH", s);
        }
        s = p.getString("carbonVisibility");
        if (s != null) {
            userSettings.setProperty(getSettingsPrefix() + "CarbonVisibility", s);
        }
        try {
            s = p.getString("atomSize");
            if (s != null) {
                userSettings.setAtomSize(Double.parseDouble(s));
            }
            s = p.getString("wireThickness");
            if (s != null) {
                userSettings.setWireThickness(Double.parseDouble(s));
            }
        } catch (NumberFormatException ex) {
            System.err.println("Bad GUI property: " + ex.getMessage());
        }
        runOnEventThread(new Runnable() {
            public void run() {
                if (implicitHActions != null) {
                    implicitHActions.setSelectedIndex(3 - getImplicitH());
                }
                updateDisplay();
            }
        });
    }

    // ------------------------------------------------------------------ menus

    /** Adds the program's own File menu items (before Exit). */
    protected void addFileMenuItems(JMenu fileMenu) {
        fileMenu.addSeparator();
    }

    /** Adds the program's own Edit menu items (before Preferences). */
    protected void addEditMenuItems(JMenu editMenu) {
        editMenu.addSeparator();
    }

    /** A menu item with the GRESOURCES label of key; the key is also the action command. */
    protected JMenuItem item(String key, ActionListener l) {
        JMenuItem it = new JMenuItem(GRESOURCES.getString(key));
        it.setActionCommand(key);
        it.addActionListener(l);
        return it;
    }

    /** Builds the menu bar: File, Edit, View and Help. */
    public JMenuBar createMenuBar() {
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                menuAction(e.getActionCommand());
            }
        };
        JMenuBar bar = new JMenuBar();

        JMenu fm = new JMenu(GRESOURCES.getString("fileMenu"));
        fm.add(item("open", l)).setAccelerator(KeyStroke.getKeyStroke("control O"));
        fm.add(item("save", l)).setAccelerator(KeyStroke.getKeyStroke("control S"));
        fm.add(item("saveAs", l));
        fm.add(item("exportImage", l));
        recentMenu = new JMenu(GRESOURCES.getString("recentFiles"));
        fm.add(recentMenu);
        updateRecentFileListMenu();
        addFileMenuItems(fm);
        fm.add(item("exit", l));
        bar.add(fm);

        JMenu em = new JMenu(GRESOURCES.getString("editMenu"));
        em.add(item("copy", l)).setAccelerator(KeyStroke.getKeyStroke("control C"));
        em.add(item("copyAs", l));
        em.add(item("paste", l)).setAccelerator(KeyStroke.getKeyStroke("control V"));
        addEditMenuItems(em);
        em.add(item("preferences", l));
        bar.add(em);

        JMenu vm = new JMenu(GRESOURCES.getString("viewMenu"));
        implicitHActions = new ImplicitHActions(GRESOURCES, this);
        implicitHActions.setSelectedIndex(3 - getImplicitH());
        vm.add(implicitHActions.createMenu(GRESOURCES.getString("implicitH")));
        JMenu dm = new JMenu(GRESOURCES.getString("dragMode"));
        ButtonGroup g = new ButtonGroup();
        String[] keys = {"dragZoomRotate", "dragRotateInPlane", "dragRotate3D"};
        navItems = new JRadioButtonMenuItem[keys.length];
        for (int i = 0; i < keys.length; i++) {
            navItems[i] = new JRadioButtonMenuItem(GRESOURCES.getString(keys[i]));
            navItems[i].setActionCommand(keys[i]);
            navItems[i].addActionListener(l);
            g.add(navItems[i]);
            dm.add(navItems[i]);
        }
        navItems[(getNavMode() >> 3) - 1].setSelected(true);
        vm.add(dm);
        vm.add(item("goToPage", l));
        bar.add(vm);

        JMenu hm = new JMenu(GRESOURCES.getString("helpMenu"));
        hm.add(item("helpContents", l)).setAccelerator(KeyStroke.getKeyStroke("F1"));
        hm.add(item("about", l));
        bar.add(hm);
        return bar;
    }

    /** Runs the menu command cmd (the GRESOURCES key of the item). */
    protected void menuAction(String cmd) {
        if ("open".equals(cmd)) {
            openFile(null);
        } else if ("save".equals(cmd)) {
            save();
        } else if ("saveAs".equals(cmd)) {
            saveAs();
        } else if ("exportImage".equals(cmd)) {
            exportImage();
        } else if ("exit".equals(cmd)) {
            exit();
        } else if ("copy".equals(cmd)) {
            copy();
        } else if ("copyAs".equals(cmd)) {
            copyAs();
        } else if ("paste".equals(cmd)) {
            paste();
        } else if ("preferences".equals(cmd)) {
            showPreferences();
        } else if ("dragZoomRotate".equals(cmd)) {
            setNavMode(NAV_ZOOMROT);
        } else if ("dragRotateInPlane".equals(cmd)) {
            setNavMode(NAV_ROTZ);
        } else if ("dragRotate3D".equals(cmd)) {
            setNavMode(NAV_ROT3D);
        } else if ("goToPage".equals(cmd)) {
            goToPage();
        } else if ("helpContents".equals(cmd)) {
            showHelp();
        } else if ("about".equals(cmd)) {
            showAbout();
        }
    }
}
