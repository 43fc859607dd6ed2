package beldetia.util;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;

/**
 * Replacement of the core library's image export helper, which cannot be had. The Windows EMF
 * generator process is a plain stand-in: {@link #createEMF} answers null, so callers use the
 * FreeHEP export, and the generator methods only keep its state.
 * <p>
 * Image export parameters have the form {@code format:options}, the options being
 * comma-separated {@code key=value} items or bare flags, for example
 * {@code png:w=400,h=300,scale=28,transbg,nosource,quality=0.9,depth=24,compress=90}:
 * <ul>
 * <li>{@code w}, {@code h}: image width and height in pixels (from "width", "height"; only
 * values above 0);</li>
 * <li>{@code scale}: pixels per molecule unit (from "imageScale");</li>
 * <li>{@code transbg}: transparent background (from "transbg");</li>
 * <li>{@code nosource}: do not embed the MRV source (from "nosource");</li>
 * <li>{@code depth}: colour depth in bits (from "bitrate");</li>
 * <li>{@code quality}: JPEG quality 0..1, only for jpeg/jpg (compressionLevel / 100);</li>
 * <li>{@code compress}: compression level 0..100, only when "useCompression" is set
 * (from "compressionLevel").</li>
 * </ul>
 * Items appear in this order and only if their property is present. The format is lower case.
 */
public final class ImageExportUtil {
    /** The property names that ImageExportDataObject reads. */
    private static final String[] IMAGE_KEYS = {"imageScale", "width", "height", "bitrate",
        "compressionLevel", "nosource", "transbg", "useCompression"};

    private static boolean emfGeneratorEnabled = true;
    private static boolean emfGeneratorRunning;

    private ImageExportUtil() {
    }

    /**
     * Builds {@code format:options} from image properties (keys as ImageExportDataObject uses
     * them); see the class comment for the option syntax. The document is not needed for the
     * options. Without any option the result is the format alone.
     */
    public static String createImageExporterParameter(Properties p, String format, MDocument doc) {
        String fmt = format.toLowerCase(Locale.ROOT);
        List<String> opts = new ArrayList<>();
        if (p != null) {
            addPositive(opts, "w", p.getProperty("width"));
            addPositive(opts, "h", p.getProperty("height"));
            if (p.getProperty("imageScale") != null) {
                opts.add("scale=" + p.getProperty("imageScale").trim());
            }
            if (p.getProperty("transbg") != null) {
                opts.add("transbg");
            }
            if (p.getProperty("nosource") != null) {
                opts.add("nosource");
            }
            if (p.getProperty("bitrate") != null) {
                opts.add("depth=" + p.getProperty("bitrate").trim());
            }
            String level = p.getProperty("compressionLevel");
            if (level != null && (fmt.equals("jpeg") || fmt.equals("jpg"))) {
                opts.add("quality=" + Integer.parseInt(level.trim()) / 100.0);
            }
            if (level != null && p.getProperty("useCompression") != null) {
                opts.add("compress=" + level.trim());
            }
        }
        return opts.isEmpty() ? fmt : fmt + ":" + String.join(",", opts);
    }

    private static void addPositive(List<String> opts, String key, String value) {
        if (value != null && Integer.parseInt(value.trim()) > 0) {
            opts.add(key + "=" + value.trim());
        }
    }

    /**
     * Builds the image properties: for each key ImageExportDataObject reads ("imageScale",
     * "width", "height", "bitrate", "compressionLevel", "nosource", "transbg",
     * "useCompression") the GUI property wins over the user setting; then the bounds, when
     * given and not empty, set "width" and "height". Any argument may be null. Keys found
     * nowhere stay unset, so ImageExportDataObject fills its defaults.
     */
    public static Properties mergeProperties(UserSettings settings, MPropertyContainer gui,
            Rectangle bounds) {
        Properties p = new Properties();
        for (String key : IMAGE_KEYS) {
            String v = gui != null ? gui.getString(key) : null;
            if (v == null && settings != null) {
                v = settings.getProperty(key);
            }
            if (v != null) {
                p.setProperty(key, v);
            }
        }
        if (bounds != null && bounds.width > 0 && bounds.height > 0) {
            p.setProperty("width", Integer.toString(bounds.width));
            p.setProperty("height", Integer.toString(bounds.height));
        }
        return p;
    }

    /**
     * Stand-in for the Windows EMF generator: there is none, so this answers null and the
     * caller falls back to the FreeHEP EMF export.
     */
    public static byte[] createEMF(String mrvSource, String params) {
        return null;
    }

    /** Marks the EMF generator as started, unless it was disabled. */
    public static synchronized void startEMFGenerator() {
        emfGeneratorRunning = emfGeneratorEnabled;
    }

    /** Marks the EMF generator as stopped. */
    public static synchronized void releaseNewEMFGenerator() {
        emfGeneratorRunning = false;
    }

    /** Disables the EMF generator for good and stops it. */
    public static synchronized void disableNewEmfGenerator() {
        emfGeneratorEnabled = false;
        emfGeneratorRunning = false;
    }

    /** True between a start and a release, unless disabled. */
    public static synchronized boolean isEMFGeneratorRunning() {
        return emfGeneratorRunning;
    }
}
