package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cdk.CdkImport;
import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.marvin.io.formats.image.ImageImport;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the molecules of a {@link MolInputStream} record by record. The records come from an
 * {@link MRecordReader}; each is parsed by its format's reader. For "gzip" the options (or the
 * part after "gzip:") name the inner format, and the molecules' input format is "gzip:inner",
 * so that saving compresses again; for images the option
 * "imageImportServiceURL=URL" names a service that turns an image without embedded source into
 * a molecule file.
 */
public class MRecordImporter {
    private final MRecordReader reader;
    private final String options;
    private final int debug;
    private MPropertyContainer global;
    private boolean globalRead;

    /** Creates an importer of mis with the options (may be null) and a debug level. */
    public MRecordImporter(MolInputStream mis, String options, int debug) {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(mis.getFormat());
        String fmt = fo[0].toLowerCase();
        String opts = options != null ? options : fo[1];
        if (fmt.equals("gzip")) {
            String inner = MFileFormatUtil.getFormat(fo[1]) != null ? fo[1]
                    : MFileFormatUtil.getFormat(options) != null ? options : null;
            if (inner != null) {
                fmt = "gzip:" + MFileFormatUtil.getFormat(inner).getName();
                opts = null;
            }
        } else if (MFileFormatUtil.getFormat(fmt) != null) {
            fmt = MFileFormatUtil.getFormat(fmt).getName();
        }
        this.reader = MRecordReader.create(mis, fmt, mis.getCharset());
        this.options = opts;
        this.debug = debug;
    }

    /** The record reader (the outer one for compressed input). */
    public MRecordReader getRecordReader() {
        return reader;
    }

    /**
     * Reads the next record and returns its Molecule, or null at the end of the input (or for
     * an image without a structure). The argument is not used.
     */
    public Object readMol(Object reserved) throws MRecordParseException, IOException {
        MRecordReader r = innermost();
        int index = r.getNextIndex();
        byte[] rec = r.nextRecord();
        if (rec == null) {
            return null;
        }
        String fmt = r.getRecognizedFormat();
        try {
            Molecule m;
            if (fmt.equals("png") || fmt.equals("jpeg") || fmt.equals("svg")
                    || fmt.equals("bmp")) {
                m = ImageImport.read(rec, options);
            } else if (fmt.equals("mrv")) {
                m = MrvImport.read(text(rec, r.getCharset()));
            } else {
                m = CdkImport.read(fmt, text(rec, r.getCharset()));
            }
            if (m != null && m.getInputFormat() == null) {
                m.setInputFormat(r != reader ? reader.getRecognizedFormat() + ":" + fmt : fmt);
            }
            return m;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            if (debug > 0) {
                e.printStackTrace();
            }
            throw new MRecordParseException("Cannot read record " + (index + 1) + " as "
                    + fmt + ": " + e.getMessage(), e);
        }
    }

    /**
     * The GUI properties stored in the first MDocument of an MRV input, or null when there
     * are none.
     */
    public MPropertyContainer getGlobalProperties() throws IOException {
        if (!globalRead) {
            globalRead = true;
            MRecordReader r = innermost();
            if (r instanceof MHeaderReader && r.getRecordCount() > 0) {
                try {
                    global = MrvImport.readGlobalProperties(text(r.getRecord(0), r.getCharset()));
                } catch (Exception e) {
                    throw new MRecordParseException("Cannot read the GUI properties", e);
                }
            }
        }
        return global;
    }

    /** Closes the input. */
    public void close() throws IOException {
        innermost().close();
        reader.close();
    }

    private MRecordReader innermost() throws IOException {
        MRecordReader r = reader;
        while (r.getEncapsulatedReader() != null) {
            r = r.getEncapsulatedReader();
        }
        return r;
    }

    private static String text(byte[] rec, Charset cs) {
        return new String(rec, cs);
    }
}
