/*
 * Keeps one program's user settings as string key–value pairs layered over a static table of
 * factory defaults. The constructor fills a per-instance Properties from a file under the dot
 * folder. getProperty looks a key up there first and in the defaults second, and save writes back
 * only the per-instance values, so defaults never land in the file. The typed getters and setters
 * convert through the private getDouble, getInt, getBoolean and set helpers, and numeric values
 * that fail to parse fall back to the default. Keys with no typed accessor, such as implicitH or
 * navigationMode, are read and written by name through getProperty and setProperty.
 */
package beldetia.marvin.common;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.util.DotfileUtil;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's settings of the sketcher and the viewer. They are kept in a properties file in the
 * dot folder (see DotfileUtil); a key that was never set falls back to its factory default,
 * which getDefaultProperty returns. save writes the file.
 */
public class UserSettings {

    /**
     * Written only by the static block below and shared by every instance. Because save stores
     * props and not this table, changing a value here changes the setting for every user who never
     * set that key.
     */
    private static final Properties DEFAULTS = new Properties();

    static {
        // Only the family name is stored; getAtomFont rebuilds a plain 12-point Font from it, so
        // the style and size of DEFAULT_BASE_FONT are not kept.
        DEFAULTS.setProperty("atomFont", MolPainterCommon.DEFAULT_BASE_FONT.getFamily());
        DEFAULTS.setProperty("atomSize", "0.4");
        DEFAULTS.setProperty("circledChargeFont", MolPainterCommon.DEFAULT_BASE_FONT.getFamily());
        DEFAULTS.setProperty("circledChargeSize", "0.4");
        DEFAULTS.setProperty("viewLayout", "0");
        DEFAULTS.setProperty("fogFactor", "0");
        DEFAULTS.setProperty("bondSpacing", "0.18");
        DEFAULTS.setProperty("wireThickness", "0.064");
        DEFAULTS.setProperty("stickThickness", "0.1");
        DEFAULTS.setProperty("ballRadius", "0.5");
        DEFAULTS.setProperty("bondDraggedAlong", "true");
        DEFAULTS.setProperty("lonePairsAsLine", "false");
        DEFAULTS.setProperty("chargeWithCircle", "false");
        DEFAULTS.setProperty("lonePairsAutoCalc", "false");
        DEFAULTS.setProperty("valenceErrorVisible", "true");
        DEFAULTS.setProperty("valenceErrorVisibleInView", "false");
        DEFAULTS.setProperty("validateSgroupsAtCreation", "true");
        // There is one key per program; callers build the name from the program prefix "view" or
        // "sketch" followed by the rest of the key.
        DEFAULTS.setProperty("viewCarbonVisibility", "inChain");
        DEFAULTS.setProperty("sketchCarbonVisibility", "inChain");
        DEFAULTS.setProperty("viewLigandOrderVisibility", "showOnlyWithDefinition");
        DEFAULTS.setProperty("sketchLigandOrderVisibility", "showOnlyWithDefinition");
        DEFAULTS.setProperty("loadSaveLocation", "saveLastLocation");
        DEFAULTS.setProperty("loadWorkingDir", "");
        DEFAULTS.setProperty("defaultSaveFormat", "mrv");
        DEFAULTS.setProperty("saveGUIPropertiesInMRV", "false");
        DEFAULTS.setProperty("saveLoadZoomFactorToMRV", "false");
        DEFAULTS.setProperty("viewRecentFileListSize", "15");
        DEFAULTS.setProperty("sketchRecentFileListSize", "15");
        DEFAULTS.setProperty("imageImportServiceURL", "");
        DEFAULTS.setProperty("nameIOServiceURL", "");
        DEFAULTS.setProperty("servicesConfigURL", "");
        DEFAULTS.setProperty("terminalBondDeletionStyle", "withAtom");
        DEFAULTS.setProperty("downWedge", "mdl");
        // The first entry of DispOptConsts.ANYBOND_STYLES serves as the default for both programs.
        DEFAULTS.setProperty("sketchAnyBond", DispOptConsts.ANYBOND_STYLES[0]);
        DEFAULTS.setProperty("viewAnyBond", DispOptConsts.ANYBOND_STYLES[0]);
        DEFAULTS.setProperty("coordinateBondStyle", "arrow");
        DEFAULTS.setProperty("coordinateBondStyleAtMulticenter", "hashed");
        DEFAULTS.setProperty("implicitH", "heteroterm");
        DEFAULTS.setProperty("navigationMode", "8");
    }

    /**
     * Holds only the values loaded from the file or set since; a key removed here shows its
     * default again.
     */
    private final Properties props = new Properties();
    /**
     * Resolved against the dot folder through DotfileUtil both at load and at save.
     */
    private final String fileName;

    /**
     * Loads the settings file fileName of the dot folder, if it exists. An unreadable file leaves
     * the factory defaults in effect.
     */
    public UserSettings(String fileName) {
        this.fileName = fileName;
        File f = new File(DotfileUtil.getDotDir(), fileName);
        // A missing file is not an error: props stays empty and every getter answers with the
        // default.
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (IOException ex) {
                // The failure is only printed and no exception leaves the constructor; keys read
                // before the failure may already be in props.
                System.err.println("Cannot read settings " + f + ": " + ex.getMessage());
            }
        }
    }

    /** Returns the value set by the user, or the factory default, or null. */
    public String getProperty(String key) {
        String v = props.getProperty(key);
        // A stored empty string counts as set and hides the default; only an absent key falls
        // through.
        return v != null ? v : DEFAULTS.getProperty(key);
    }

    /** Sets a value; null removes it, so the factory default applies again. */
    public void setProperty(String key, String value) {
        // Properties cannot hold null values, so null is mapped to removal.
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    /** Returns the factory default of key as a string, or null if there is none. */
    public String getDefaultProperty(String key) {
        return DEFAULTS.getProperty(key);
    }

    /** Writes the settings into the dot folder. */
    public void save(String header) throws IOException {
        File f = DotfileUtil.getDotFileWithEnsuredPath(fileName);
        try (OutputStream out = new FileOutputStream(f)) {
            // Only the user-set values are written, with header as the file comment; the file is
            // replaced, not merged.
            props.store(out, header);
        }
    }

    private double getDouble(String key) {
        try {
            // For example, atomSize stored as "big" throws NumberFormatException and the default
            // "0.4" gives 0.4. The key needs a default, since Double.parseDouble(null) throws
            // NullPointerException, which is not caught.
            return Double.parseDouble(getProperty(key));
        } catch (NumberFormatException ex) {
            return Double.parseDouble(getDefaultProperty(key));
        }
    }

    private int getInt(String key) {
        try {
            // A stored "1.5" or "" fails Integer.parseInt and the default is parsed instead, e.g.
            // viewRecentFileListSize "1.5" yields 15; if the default fails too, its
            // NumberFormatException propagates.
            return Integer.parseInt(getProperty(key));
        } catch (NumberFormatException ex) {
            return Integer.parseInt(getDefaultProperty(key));
        }
    }

    private boolean getBoolean(String key) {
        // No fallback here: parseBoolean is true only for "true" in any letter case, so a stored
        // "yes" reads as false even where the default is "true".
        return Boolean.parseBoolean(getProperty(key));
    }

    private void set(String key, Object value) {
        // String.valueOf turns a boxed number or boolean into its text, e.g. 0.4 into "0.4", which
        // getDouble parses back unchanged; unlike setProperty(key, null), this never removes a
        // key.
        setProperty(key, String.valueOf(value));
    }

    public Font getAtomFont() {
        // The stored size is not in the Font; it is fixed at 12, and the label size comes from
        // getAtomSize.
        return new Font(getProperty("atomFont"), Font.PLAIN, 12);
    }

    public void setAtomFont(Font f) {
        set("atomFont", f.getFamily());
    }

    /** Atom label size in molecule units (0.4 is shown as 12 points). */
    public double getAtomSize() {
        // Parsed on every call and nothing is cached, so a value set by setAtomSize is seen at
        // once.
        return getDouble("atomSize");
    }

    public void setAtomSize(double size) {
        set("atomSize", size);
    }

    public Font getCircledChargeFont() {
        return new Font(getProperty("circledChargeFont"), Font.PLAIN, 12);
    }

    public void setCircledChargeFont(Font f) {
        set("circledChargeFont", f.getFamily());
    }

    public double getCircledChargeSize() {
        return getDouble("circledChargeSize");
    }

    public void setCircledChargeSize(double size) {
        set("circledChargeSize", size);
    }

    /** Viewer layout: 0 automatic, 1 molecule matrix, 2 spreadsheet. */
    public int getViewLayout() {
        // Any int is stored and returned; the range in the doc comment is not enforced here.
        return getInt("viewLayout");
    }

    public void setViewLayout(int layout) {
        set("viewLayout", layout);
    }

    /** 3D fog, 0..100. */
    public int getFogFactor() {
        // Only the read is clamped, e.g. a stored 150 reads as 100 and -5 as 0, while setFogFactor
        // stores the raw value.
        return Math.max(0, Math.min(100, getInt("fogFactor")));
    }

    public void setFogFactor(int f) {
        set("fogFactor", f);
    }

    public double getBondSpacing() {
        return getDouble("bondSpacing");
    }

    public void setBondSpacing(double d) {
        set("bondSpacing", d);
    }

    public double getWireThickness() {
        return getDouble("wireThickness");
    }

    public void setWireThickness(double d) {
        set("wireThickness", d);
    }

    public double getStickThickness() {
        return getDouble("stickThickness");
    }

    public void setStickThickness(double d) {
        set("stickThickness", d);
    }

    public double getBallRadius() {
        return getDouble("ballRadius");
    }

    public void setBallRadius(double d) {
        set("ballRadius", d);
    }

    public boolean isBondDraggedAlong() {
        return getBoolean("bondDraggedAlong");
    }

    public void setBondDraggedAlong(boolean b) {
        set("bondDraggedAlong", b);
    }

    public boolean isDisplayLonePairsAsLine() {
        return getBoolean("lonePairsAsLine");
    }

    public void setDisplayLonePairsAsLine(boolean b) {
        set("lonePairsAsLine", b);
    }

    public boolean isDisplayChargeWithCircle() {
        return getBoolean("chargeWithCircle");
    }

    public void setDisplayChargeWithCircle(boolean b) {
        set("chargeWithCircle", b);
    }

    public boolean isLonePairAutoCalc() {
        return getBoolean("lonePairsAutoCalc");
    }

    public void setLonePairAutoCalc(boolean b) {
        set("lonePairsAutoCalc", b);
    }

    public boolean isValenceErrorVisible() {
        return getBoolean("valenceErrorVisible");
    }

    public void setValenceErrorVisible(boolean b) {
        set("valenceErrorVisible", b);
    }

    public boolean isValenceErrorVisibleInView() {
        return getBoolean("valenceErrorVisibleInView");
    }

    public void setValenceErrorVisibleInView(boolean b) {
        set("valenceErrorVisibleInView", b);
    }

    public boolean isvalidateSgroupsAtCreation() {
        return getBoolean("validateSgroupsAtCreation");
    }

    public void setvalidateSgroupsAtCreation(boolean b) {
        set("validateSgroupsAtCreation", b);
    }

    /** The start directory of the file choosers, or null when none is set. */
    public File getLoadWorkingDir() {
        String s = getProperty("loadWorkingDir");
        // The default empty value and an explicit empty path both give null, as does a removed
        // key, which falls back to that default.
        return s == null || s.isEmpty() ? null : new File(s);
    }

    /** Sets the start directory; "" means none. */
    public void setLoadWorkingDir(String path) {
        // A null path removes the stored one, so the default applies again.
        setProperty("loadWorkingDir", path);
    }

    /** "saveStartupLocation", "saveLastLocation" or "saveCustomLocation". */
    public String getLoadSaveLocation() {
        // The value is returned as stored, without checking it against the three names.
        return getProperty("loadSaveLocation");
    }

    public void setLoadSaveLocation(String s) {
        setProperty("loadSaveLocation", s);
    }

    public String getDefaultSaveFormat() {
        return getProperty("defaultSaveFormat");
    }

    public void setDefaultSaveFormat(String fmt) {
        setProperty("defaultSaveFormat", fmt);
    }

    /** True if GUI settings are saved into MRV files and asked for when read from them. */
    public boolean getSaveGUIPropertiesInMRV() {
        return getBoolean("saveGUIPropertiesInMRV");
    }

    public void setSaveGUIPropertiesInMRV(boolean b) {
        set("saveGUIPropertiesInMRV", b);
    }

    public boolean getSaveLoadZoomFactorToMRV() {
        return getBoolean("saveLoadZoomFactorToMRV");
    }

    public void setSaveLoadZoomFactorToMRV(boolean b) {
        set("saveLoadZoomFactorToMRV", b);
    }

    public int getViewRecentFileListSize() {
        // No bound is enforced here; a stored "0" reads as 0.
        return getInt("viewRecentFileListSize");
    }

    public void setViewRecentFileListSize(int n) {
        set("viewRecentFileListSize", n);
    }

    public int getSketchRecentFileListSize() {
        return getInt("sketchRecentFileListSize");
    }

    public void setSketchRecentFileListSize(int n) {
        set("sketchRecentFileListSize", n);
    }

    public String getImageImportServiceURL() {
        // Never null, since the key has a default; when unset this returns the default empty
        // string.
        return getProperty("imageImportServiceURL");
    }

    public void setImageImportServiceURL(String url) {
        setProperty("imageImportServiceURL", url);
    }

    public String getNameIOServiceURL() {
        return getProperty("nameIOServiceURL");
    }

    public void setNameIOServiceURL(String url) {
        setProperty("nameIOServiceURL", url);
    }

    public void setServicesConfigURL(String url) {
        // No typed getter exists here; the value is read back with
        // getProperty("servicesConfigURL").
        setProperty("servicesConfigURL", url);
    }

    /** "withAtom" or "withoutAtom". */
    public String getTerminalBondDeletionStyle() {
        return getProperty("terminalBondDeletionStyle");
    }

    public void setTerminalBondDeletionStyle(String s) {
        setProperty("terminalBondDeletionStyle", s);
    }

    /** "mdl" or "daylight". */
    public String getDownWedge() {
        return getProperty("downWedge");
    }

    public void setDownWedge(String s) {
        // As with the other string setters, null removes the key, e.g. setDownWedge(null) makes
        // getDownWedge answer "mdl" again.
        setProperty("downWedge", s);
    }

    public String getSketchAnyBond() {
        return getProperty("sketchAnyBond");
    }

    public void setSketchAnyBond(String s) {
        setProperty("sketchAnyBond", s);
    }

    public String getViewAnyBond() {
        return getProperty("viewAnyBond");
    }

    public void setViewAnyBond(String s) {
        setProperty("viewAnyBond", s);
    }

    /** "arrow" or "solid". */
    public String getCoordinateBondStyle() {
        return getProperty("coordinateBondStyle");
    }

    public void setCoordinateBondStyle(String s) {
        setProperty("coordinateBondStyle", s);
    }

    /** "hashed" or "solid". */
    public String getCoordinateBondStyleAtMulticenter() {
        return getProperty("coordinateBondStyleAtMulticenter");
    }

    public void setCoordinateBondStyleAtMulticenter(String s) {
        // Values are not checked against the documented pair; the getter returns whatever was
        // stored.
        setProperty("coordinateBondStyleAtMulticenter", s);
    }
}
