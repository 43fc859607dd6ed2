package beldetia.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cdk.CdkExport;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.io.formats.gzip.GzipExport;
import beldetia.marvin.io.formats.image.ImageExport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Replacement of the core library's format utilities, which cannot be had: format lookup by
 * name and extension, option splitting ("path{fmt:opts}", "fmt:opts") and export module
 * creation.
 */
public class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /**
     * Returns the formats named fmt (null means all) whose flags satisfy
     * {@code (flags & mask) == requested}; (name, 0, 0) is a lookup by name only.
     */
    public static MFileFormat[] findFormats(String fmt, long flags, long mask) {
        List<MFileFormat> list = new ArrayList<>();
        MFileFormat named = fmt != null ? getFormat(fmt) : null;
        for (MFileFormat f : MFileFormat.getAll()) {
            if (fmt != null && f != named) {
                continue;
            }
            if ((f.getFlags() & mask) == flags) {
                list.add(f);
            }
        }
        return list.toArray(new MFileFormat[0]);
    }

    /**
     * Returns the format of that name (options after ':' are ignored, letter case too; "jpg"
     * and "msbmp" are aliases), or null.
     */
    public static MFileFormat getFormat(String fmt) {
        if (fmt == null) {
            return null;
        }
        String name = splitFormatAndOptions(fmt)[0].trim().toLowerCase(Locale.ROOT);
        if (name.equals("jpg")) {
            name = "jpeg";
        } else if (name.equals("msbmp")) {
            name = "bmp";
        }
        for (MFileFormat f : MFileFormat.getAll()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * True if format a is b or a variant of it: same name ignoring options, or the extended
     * ("cx") form of b. Null arguments give false.
     */
    public static boolean isSubFormatOf(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String x = splitFormatAndOptions(a)[0].toLowerCase(Locale.ROOT);
        String y = splitFormatAndOptions(b)[0].toLowerCase(Locale.ROOT);
        return x.equals(y) || x.equals("cx" + y);
    }

    /** The lower-case extension of the file name without the dot, or null. */
    public static String getFileExtensionLC(File f) {
        return f == null ? null : getFileExtensionLC(f.getName());
    }

    /** The lower-case extension of the path without the dot, or null. */
    public static String getFileExtensionLC(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int i = name.lastIndexOf('.');
        if (i < 0 || i == name.length() - 1) {
            return null;
        }
        return name.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    /** The format whose extension is ext (with or without the leading dot), or null. */
    public static String getMostLikelyMolFormat(String ext) {
        if (ext == null) {
            return null;
        }
        String e = ext.startsWith(".") ? ext.substring(1) : ext;
        e = e.toLowerCase(Locale.ROOT);
        for (MFileFormat f : MFileFormat.getAll()) {
            for (String x : f.getExtensions()) {
                if (x.equals(e)) {
                    return f.getName();
                }
            }
        }
        return null;
    }

    /**
     * Splits "path{options}" into {path, options}; without braces the options are null.
     */
    public static String[] splitFileAndOptions(String s) {
        if (s != null && s.endsWith("}")) {
            int i = s.lastIndexOf('{');
            if (i > 0) {
                return new String[] {s.substring(0, i), s.substring(i + 1, s.length() - 1)};
            }
        }
        return new String[] {s, null};
    }

    /**
     * Splits "fmt:options" at the first ':' into {fmt, options}; without ':' the options are
     * null.
     */
    public static String[] splitFormatAndOptions(String s) {
        if (s == null) {
            return new String[] {null, null};
        }
        int i = s.indexOf(':');
        if (i < 0) {
            return new String[] {s, null};
        }
        return new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    /**
     * The format implied by the file name for formats that cannot be told apart from the
     * content (the SMILES and SMARTS families), or null when content detection decides.
     */
    public static String getUnguessableFormat(String path) {
        String fmt = getMostLikelyMolFormat(
                "." + getFileExtensionLC(splitFileAndOptions(path)[0]));
        if (fmt != null && (fmt.equals("cxsmiles") || fmt.equals("smarts")
                || fmt.equals("cxsmarts"))) {
            return fmt;
        }
        return null;
    }

    /**
     * Creates the export module for the format of "fmt[:options]", or null when the format
     * is unknown or cannot be exported. "gzip:inner[:options]" compresses the inner format's
     * output; gzip without an exportable inner format gives null.
     */
    public static MolExportModule createExportModule(String fmt) {
        MFileFormat f = getFormat(fmt);
        if (f == null || !f.isFlagSet(1L)) {
            return null;
        }
        if (f == MFileFormat.MRV) {
            return new MrvExport();
        }
        if (f == MFileFormat.GZIP) {
            String inner = splitFormatAndOptions(fmt)[1];
            MolExportModule m = inner != null ? createExportModule(inner) : null;
            return m != null ? new GzipExport(m) : null;
        }
        if (f.isFlagSet(8L)) {
            return new ImageExport(f.getName());
        }
        return new CdkExport(f.getName());
    }
}
