package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of one structure file format, or of all importable structure formats
 * ("ALL_STRUCTURE_FILES"). Directories are always accepted; files by their extension, case
 * insensitively, so the gzip filter accepts "x.sdf.gz".
 */
public class MolFileFilter extends FileFilter {

    /** Format name of the filter of all importable structure files. */
    public static final String ALL_STRUCTURE_FILES = "ALL_STRUCTURE_FILES";

    private final String format;
    private final String description;
    private final String[] extensions;

    /**
     * Creates the filter of all structure files: the extensions of every format that can be
     * imported.
     *
     * @param name must be "ALL_STRUCTURE_FILES"
     * @throws IllegalArgumentException for another name
     */
    public MolFileFilter(String name) {
        if (!ALL_STRUCTURE_FILES.equals(name)) {
            throw new IllegalArgumentException("Unknown file filter " + name);
        }
        List<String> exts = new ArrayList<String>();
        for (MFileFormat f : MFileFormat.getAll()) {
            if (f.isFlagSet(2L) && f.getExtensions() != null) {
                for (String e : f.getExtensions()) {
                    if (!exts.contains(e)) {
                        exts.add(e);
                    }
                }
            }
        }
        format = name;
        description = "All structure files";
        extensions = exts.toArray(new String[0]);
    }

    /** Creates the filter of one format. */
    public MolFileFilter(MFileFormat fmt) {
        format = fmt.getName();
        extensions = fmt.getExtensions() != null ? fmt.getExtensions() : new String[0];
        StringBuilder sb = new StringBuilder(fmt.getDescription()).append(" (");
        for (int i = 0; i < extensions.length; i++) {
            sb.append(i > 0 ? ", " : "").append("*.").append(extensions[i]);
        }
        description = extensions.length > 0 ? sb.append(')').toString() : fmt.getDescription();
    }

    /** Returns the format name, or "ALL_STRUCTURE_FILES". */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the first extension of the format, used to complete file names; the format name
     * when the format has no extension, null for the all-structures filter.
     */
    public String getExtension() {
        if (ALL_STRUCTURE_FILES.equals(format)) {
            return null;
        }
        return extensions.length > 0 ? extensions[0] : format;
    }

    /** Accepts directories and files whose name ends with "." and one of the extensions. */
    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (name.endsWith("." + e.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Returns e.g. "MDL SDfile (*.sdf, *.sd)". */
    @Override
    public String getDescription() {
        return description;
    }
}
