package beldetia.marvin.swing;

import java.awt.Component;
import java.io.File;
import java.util.Locale;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Asks for the destination file and format of an image export. The chooser offers one filter per
 * image format; a known image extension typed in the file name decides the format, otherwise the
 * selected filter does and its extension is appended to the name.
 */
public class SaveImageTool {

    /** The image formats offered, in chooser order. */
    static final String[] FORMATS = {"png", "jpeg", "bmp", "ppm", "svg", "svgz", "emf"};

    private static final String[] DESCRIPTIONS = {
        "PNG image", "JPEG image", "Windows bitmap", "Portable pixmap", "SVG image",
        "Compressed SVG image", "Enhanced Metafile"
    };

    private final Component parent;
    private String format;
    private File imageFile;
    private File directory;

    /**
     * @param parent        the component the chooser and the export dialog belong to
     * @param defaultFormat the format whose filter is selected first (null or unknown: png)
     */
    public SaveImageTool(Component parent, String defaultFormat) {
        this.parent = parent;
        String f = formatOfExtension(defaultFormat);
        this.format = f != null ? f : FORMATS[0];
    }

    /**
     * Shows the save chooser. On approval it stores the file and the format and returns true;
     * on cancel it returns false and keeps the previous values. The chooser opens in the
     * directory of the previous choice.
     */
    public boolean askFile() {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle("Export Image");
        chooser.setAcceptAllFileFilterUsed(false);
        FileFilter[] filters = new FileFilter[FORMATS.length];
        for (int i = 0; i < FORMATS.length; i++) {
            filters[i] = new FileNameExtensionFilter(DESCRIPTIONS[i] + " (*." + extension(FORMATS[i]) + ")",
                    extensions(FORMATS[i]));
            chooser.addChoosableFileFilter(filters[i]);
            if (FORMATS[i].equals(format)) {
                chooser.setFileFilter(filters[i]);
            }
        }
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION
                || chooser.getSelectedFile() == null) {
            return false;
        }
        String filterFormat = FORMATS[0];
        for (int i = 0; i < FORMATS.length; i++) {
            if (chooser.getFileFilter() == filters[i]) {
                filterFormat = FORMATS[i];
            }
        }
        choose(chooser.getSelectedFile(), filterFormat);
        directory = imageFile.getParentFile();
        return true;
    }

    /**
     * Settles file and format from the chosen name and filter: a known image extension wins,
     * otherwise the filter's format is used and its extension appended.
     */
    void choose(File f, String filterFormat) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String fmt = dot > 0 ? formatOfExtension(name.substring(dot + 1)) : null;
        if (fmt == null) {
            fmt = filterFormat;
            f = new File(f.getPath() + "." + extension(fmt));
        }
        format = fmt;
        imageFile = f;
    }

    /** Returns the format of an extension or format name (case-insensitive), or null. */
    private static String formatOfExtension(String ext) {
        if (ext == null) {
            return null;
        }
        String e = ext.toLowerCase(Locale.ROOT);
        if (e.equals("jpg")) {
            return "jpeg";
        }
        for (String f : FORMATS) {
            if (f.equals(e)) {
                return f;
            }
        }
        return null;
    }

    private static String extension(String fmt) {
        return fmt.equals("jpeg") ? "jpg" : fmt;
    }

    private static String[] extensions(String fmt) {
        return fmt.equals("jpeg") ? new String[] {"jpg", "jpeg"} : new String[] {fmt};
    }

    /** Returns the chosen file, or null before the first approved askFile. */
    public File getImageFile() {
        return imageFile;
    }

    /** Returns the chosen format: png, jpeg, bmp, ppm, svg, svgz or emf. */
    public String getFormat() {
        return format;
    }

    /**
     * The default transparency of the export dialog: true for the formats that keep an alpha
     * channel or have no background (png, svg, svgz).
     */
    public boolean isTransparent() {
        return format.equals("png") || format.startsWith("svg");
    }

    /** Returns the component given at construction. */
    public Component getParentContainer() {
        return parent;
    }
}
