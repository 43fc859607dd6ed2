/*
 * Checks how record readers locate records in raw bytes: start and end offsets per record, record
 * line numbers, seeking straight to a record, the XML declaration and root element of MRV, and a
 * gzip reader wrapping an SDF reader. Offsets come in pairs, start then end, so three records give
 * six values.
 */
package beldetia.marvin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.IntRange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Record offsets, seeking, XML header facts, gzip encapsulation and fragment loading.
 */
public class MRecordReaderTest {
    /**
     * Atom counts here are 2, 4 and 6, which the seek and range checks below rely on.
     */
    private static final String[] SMILES = {"C[NH3+]", "CC(=O)[O-]", "c1ccccc1"};

    /** The SMILES as a 3-record SDF after the prefix. */
    private static String sdf(String prefix) throws Exception {
        StringBuilder sb = new StringBuilder(prefix);
        for (String s : SMILES) {
            sb.append(MolExporter.exportToFormat(MolImporter.importMol(s, "smiles"), "sdf"));
        }
        return sb.toString();
    }

    /**
     * A null format leaves the stream to detect it, as the recognized-format assertions show.
     */
    private static MRecordImporter importer(byte[] data, String fmt) throws Exception {
        return MolLoader.createImporter(
                new MolInputStream(new ByteArrayInputStream(data), fmt, null, null), null);
    }

    @Test
    public void sdfOffsetsCutTheFileExactly() throws Exception {
        // A byte order mark is prepended; in UTF-8 it takes 3 bytes, so the first record must
        // start at offset 3.
        String sdf = sdf("\uFEFF");
        byte[] data = sdf.getBytes(StandardCharsets.UTF_8);
        MRecordImporter imp = importer(data, null);
        IntVector lines = new IntVector();
        // Fills lines with the line where each record starts and returns the start and end offsets
        // of each record.
        LongVector pos = imp.getRecordReader().detectRecordPositions(lines);
        assertEquals("sdf", imp.getRecordReader().getRecognizedFormat());
        assertEquals(6, pos.size());
        assertEquals(3, pos.get(0));
        assertEquals(data.length, pos.get(5));
        for (int i = 0; i < 3; i++) {
            String rec = new String(data, (int) pos.get(2 * i),
                    (int) (pos.get(2 * i + 1) - pos.get(2 * i)), StandardCharsets.UTF_8);
            assertTrue(rec.endsWith("$$$$\n"));
            assertEquals(MolImporter.importMol(SMILES[i], "smiles").getAtomCount(),
                    MolImporter.importMol(rec).getAtomCount());
            if (i > 0) {
                // Records are contiguous: each starts where the previous one ended.
                assertEquals(pos.get(2 * i - 1), pos.get(2 * i));
            }
        }
        assertEquals(0, lines.get(0));
        assertTrue(lines.get(1) > 0);

        // seek on a fresh importer reads the chosen record; a range stops at the end
        imp = importer(data, "sdf");
        // Seeks to the third record's start offset, its line and its index 2, so the next read
        // gives the 6-atom ring and the one after it null.
        imp.getRecordReader().seek(pos.get(4), lines.get(2), 2);
        assertEquals(6, ((Molecule) imp.readMol(null)).getAtomCount());
        assertNull(imp.readMol(null));
        MolFragLoader loader = new MolFragLoader(
                new MolImporter(new ByteArrayInputStream(data), null));
        // The range "2-" takes record 2 to the end, here 4 plus 6 atoms merged into one molecule.
        loader.setRange(new IntRange("2-"));
        Molecule frags = loader.loadFrags();
        assertEquals(2, frags.getFragCount(1));
        assertEquals(10, frags.getAtomCount());
    }

    @Test
    public void mrvOffsetsAndHeader() throws Exception {
        MolExportModule m = new beldetia.marvin.io.formats.cml.MrvExport();
        // Two MRV documents wrapped in one cml file.
        String mrv = (String) m.open("mrv") + m.convert(MolImporter.importMol(SMILES[0]))
                + m.convert(MolImporter.importMol(SMILES[1])) + m.close();
        byte[] data = mrv.getBytes(StandardCharsets.UTF_8);
        MRecordImporter imp = importer(data, null);
        LongVector pos = imp.getRecordReader().detectRecordPositions(null);
        assertEquals(4, pos.size());
        for (int i = 0; i < 2; i++) {
            String rec = mrv.substring((int) pos.get(2 * i), (int) pos.get(2 * i + 1));
            assertTrue(rec.startsWith("<MDocument>") && rec.endsWith("</MDocument>"));
        }
        assertEquals(mrv.indexOf("<MDocument>"), pos.get(0));
        // The last record ends just before the closing text that follows it.
        assertEquals(mrv.length() - "\n</cml>\n".length(), pos.get(3));
        MHeaderReader h = (MHeaderReader) imp.getRecordReader();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", h.getXmlDeclarationHeader());
        assertEquals("cml", h.getRootElement());
        // A bare MDocument gives a null root element.
        assertNull(((MHeaderReader) importer("<MDocument/>".getBytes(StandardCharsets.UTF_8),
                null).getRecordReader()).getRootElement());
    }

    @Test
    public void gzipSdfReadsThroughTheEncapsulatedReader() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(bos)) {
            z.write(sdf("").getBytes(StandardCharsets.UTF_8));
        }
        // The stream gets the file name x.sdf.gz and reports the combined format gzip:sdf.
        MolInputStream mis = new MolInputStream(
                new ByteArrayInputStream(bos.toByteArray()), null, null, "x.sdf.gz");
        assertEquals("gzip:sdf", mis.getFormat());
        MRecordImporter imp = MolLoader.createImporter(mis, null);
        // The outer reader recognizes gzip and delegates to an encapsulated reader that recognizes
        // sdf; offsets are still six for three records.
        MRecordReader outer = imp.getRecordReader();
        assertEquals("gzip", outer.getRecognizedFormat());
        assertEquals("sdf", outer.getEncapsulatedReader().getRecognizedFormat());
        assertEquals(6, outer.detectRecordPositions(null).size());
        for (String s : SMILES) {
            Molecule m = (Molecule) imp.readMol(null);
            assertEquals(MolImporter.importMol(s, "smiles").getAtomCount(), m.getAtomCount());
            assertEquals("gzip:sdf", m.getInputFormat());
        }
        assertNull(imp.readMol(null));
    }

    @Test(expected = MRecordParseException.class)
    public void badRecordIsAParseError() throws Exception {
        // The SMILES ends inside an open branch and ring, and readMol reports it as a parse
        // exception.
        importer("C1CC(\n".getBytes(StandardCharsets.UTF_8), "smiles").readMol(null);
    }
}
