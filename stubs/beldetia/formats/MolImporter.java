package beldetia.formats;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Replacement of the core library's molecule importer, which cannot be had: a thin facade over
 * the product's {@link MRecordImporter}. The format argument is "fmt", "fmt:options", only
 * options (such as "imageImportServiceURL=URL"), or null to detect the format.
 */
public class MolImporter {
    private final MRecordImporter importer;

    public MolImporter(InputStream in, String fmtOrOptions) throws MolFormatException, IOException {
        this(in, fmtOrOptions, null);
    }

    /** Imports the file; options as for the stream constructor. */
    public MolImporter(File f, String options) throws MolFormatException, IOException {
        this(new FileInputStream(f), options, f.getPath());
    }

    /** Imports the file at path, which may carry "{fmt:options}" after the name. */
    public MolImporter(String path) throws MolFormatException, IOException {
        this(new File(MFileFormatUtil.splitFileAndOptions(path)[0]),
                MFileFormatUtil.splitFileAndOptions(path)[1]);
    }

    private MolImporter(InputStream in, String fmtOrOptions, String path) throws IOException {
        String fmt = null;
        String opts = null;
        if (fmtOrOptions != null) {
            String[] fo = MFileFormatUtil.splitFormatAndOptions(fmtOrOptions);
            if (MFileFormatUtil.getFormat(fo[0]) != null) {
                fmt = fmtOrOptions;
                opts = fo[1];
            } else {
                opts = fmtOrOptions;
            }
        }
        MolInputStream mis = in instanceof MolInputStream && fmt == null ? (MolInputStream) in
                : new MolInputStream(in, fmt, null, path);
        importer = MolLoader.createImporter(mis, opts);
    }

    /** The next molecule, or null at the end of the input. */
    public Molecule read() throws MolFormatException, IOException {
        try {
            return (Molecule) importer.readMol(null);
        } catch (MRecordParseException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /** Closes the input. */
    public void close() throws IOException {
        importer.close();
    }

    /** The first molecule of the text (format detected), or null if it holds none. */
    public static Molecule importMol(String text) throws MolFormatException, IOException {
        return importMol(text, null);
    }

    /** The first molecule of the text in format fmt ("fmt[:options]" or null to detect). */
    public static Molecule importMol(String text, String fmt)
            throws MolFormatException, IOException {
        return importMol(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fmt);
    }

    /** The first molecule of the data (format detected), or null if it holds none. */
    public static Molecule importMol(byte[] data) throws MolFormatException, IOException {
        return importMol(new ByteArrayInputStream(data), null);
    }

    private static Molecule importMol(InputStream in, String fmt) throws IOException {
        MolImporter imp = new MolImporter(in, fmt);
        try {
            return imp.read();
        } finally {
            imp.close();
        }
    }
}
