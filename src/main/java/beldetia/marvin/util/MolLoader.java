package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;

/**
 * Creates the record importers that read molecule files.
 */
public final class MolLoader {

    private MolLoader() {
    }

    /**
     * Creates the importer of the stream's format. options are the format options (may be
     * null); debug above 0 prints the causes of parse errors.
     */
    public static MRecordImporter createImporter(MolInputStream mis, String options, int debug) {
        return new MRecordImporter(mis, options, debug);
    }

    /** Creates the importer of the stream's format without debug output. */
    public static MRecordImporter createImporter(MolInputStream mis, String options) {
        return createImporter(mis, options, 0);
    }
}
