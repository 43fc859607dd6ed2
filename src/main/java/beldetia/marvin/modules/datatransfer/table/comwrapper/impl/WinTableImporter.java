/*
 * Supplies the TableImporter type on Windows as a WinObject built from one fixed COM ProgID,
 * adding no members of its own.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;
import beldetia.marvin.modules.win.WinObject;

/**
 * Table importer backed by the COM data importer.
 */
class WinTableImporter extends WinObject implements TableImporter {
    private static final String PROGID = "CXNSharedAddin.DataImporter";

    public WinTableImporter() {
        super(PROGID);
    }
}
