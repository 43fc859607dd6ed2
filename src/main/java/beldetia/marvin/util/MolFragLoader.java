package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.IntRange;

import java.io.IOException;

/**
 * Loads selected records of an importer as the fragments of one molecule.
 */
public class MolFragLoader {
    private final MolImporter importer;
    private IntRange range;

    public MolFragLoader(MolImporter importer) {
        this.importer = importer;
    }

    /** The 1-based record numbers to load; null loads all. */
    public void setRange(IntRange range) {
        this.range = range;
    }

    /**
     * Reads the records in turn and fuses those in the range into one molecule, stopping at
     * the end of the input (an open range such as "2-" reads to the end). The result takes the
     * input format of the first loaded record.
     */
    public Molecule loadFrags() throws IOException {
        Molecule result = new Molecule();
        for (int i = 1; ; i++) {
            Molecule m = importer.read();
            if (m == null) {
                break;
            }
            if (range == null || range.contains(i)) {
                if (result.getInputFormat() == null) {
                    result.setInputFormat(m.getInputFormat());
                }
                result.fuse(m);
            }
        }
        return result;
    }
}
