package beldetia.marvin.io.formats.gzip;

import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Export module of "gzip:fmt": the header, each body and the footer of the inner format's
 * module, each compressed as a gzip member of its own. Members written one after another make
 * one gzip file, so the parts can be joined or appended to an existing file; an empty part
 * gives no bytes.
 */
public class GzipExport extends MolExportModule {
    private final MolExportModule inner;

    /** A module compressing what inner writes. */
    public GzipExport(MolExportModule inner) {
        this.inner = inner;
    }

    /** Opens the inner module with what follows "gzip:", e.g. "sdf" or "sdf:options". */
    @Override
    public Object open(String fmtOpts) throws MolExportException {
        return gzip(inner.open(fmtOpts.substring(fmtOpts.indexOf(':') + 1)));
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        return gzip(inner.convert(mol));
    }

    @Override
    public Object close() throws MolExportException {
        return gzip(inner.close());
    }

    /** One gzip member of the text (in the default encoding) or bytes of part. */
    private static byte[] gzip(Object part) throws MolExportException {
        byte[] data = part instanceof String ? ((String) part).getBytes(Encoding.DEFAULT)
                : (byte[]) part;
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bos)) {
            z.write(data);
        } catch (IOException e) {
            throw new MolExportException("Cannot compress: " + e.getMessage(), e);
        }
        return bos.toByteArray();
    }
}
