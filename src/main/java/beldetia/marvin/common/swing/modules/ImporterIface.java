package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;

/**
 * Receives the format chosen in an ImportDialog.
 */
public interface ImporterIface {

    /**
     * Imports in the chosen format; called on the dialog's importer thread.
     * @param format the chosen format
     */
    void doImport(MFileFormat format);
}
