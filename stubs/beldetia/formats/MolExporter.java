package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Replacement of the core library's molecule exporter, which cannot be had: a thin facade over
 * the product's {@link MolExportModule}s. The format argument is "fmt" or "fmt:options"; text
 * is written in UTF-8.
 */
public class MolExporter {
    private final OutputStream out;
    private final MolExportModule module;

    /**
     * Starts an export to out and writes the header.
     *
     * @throws IllegalArgumentException if the format cannot be exported
     */
    public MolExporter(OutputStream out, String fmt) throws MolExportException, IOException {
        this.out = out;
        this.module = MFileFormatUtil.createExportModule(fmt);
        if (module == null) {
            throw new IllegalArgumentException("Cannot export in the format " + fmt);
        }
        put(module.open(fmt));
    }

    /** Writes one molecule; returns false if the module gave nothing to write. */
    public boolean write(Molecule m) throws MolExportException, IOException {
        Object body = module.convert(m);
        put(body);
        return body != null;
    }

    /** Writes the footer and closes the stream. */
    public void close() throws MolExportException, IOException {
        put(module.close());
        out.close();
    }

    private void put(Object o) throws IOException {
        if (o instanceof String) {
            out.write(((String) o).getBytes(StandardCharsets.UTF_8));
        } else if (o instanceof byte[]) {
            out.write((byte[]) o);
        }
    }

    /** The document's main molecule in the format, as text. */
    public static String exportToFormat(MDocument doc, String fmt) throws IOException {
        return exportToFormat((Molecule) doc.getMainMoleculeGraph(), fmt);
    }

    /** The molecule in the format, as text. */
    public static String exportToFormat(Molecule m, String fmt) throws IOException {
        return new String(exportToBinFormat(m, fmt), StandardCharsets.UTF_8);
    }

    /** The document's main molecule in the format, as bytes. */
    public static byte[] exportToBinFormat(MDocument doc, String fmt) throws IOException {
        return exportToBinFormat((Molecule) doc.getMainMoleculeGraph(), fmt);
    }

    /** The molecule in the format, as bytes. */
    public static byte[] exportToBinFormat(Molecule m, String fmt) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            MolExporter e = new MolExporter(bos, fmt);
            e.write(m);
            e.close();
        } catch (MolExportException | IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        return bos.toByteArray();
    }
}
