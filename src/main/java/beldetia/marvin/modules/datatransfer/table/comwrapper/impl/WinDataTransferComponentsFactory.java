/*
 * Builds the COM-backed table exporter, importer and table data. When the class loads, it
 * registers a byte-stream flavor under the native clipboard format name in the default
 * SystemFlavorMap, in both directions. The shared flavor field lets the exporter recognise that
 * native format when it reads the clipboard back.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

class WinDataTransferComponentsFactory extends DataTransferComponentFactory {

    final static DataFlavor flavor;

    static {
        DataFlavor f = null;
        try {
            f = new DataFlavor("application/octet-stream");
        } catch (ClassNotFoundException e) {
        }
        // Stays null if the flavor cannot be built, and then no mapping is registered.
        flavor = f;

        if (flavor != null) {
            final SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();

            map.addUnencodedNativeForFlavor(flavor, "CXNDataTransferFormat");
            map.addFlavorForUnencodedNative("CXNDataTransferFormat", flavor);
        }
    }

    @Override
    public TableData createTableDataElement(int rows, int columns) {
        // Each call builds a new exporter only to obtain a table from it.
        return createTableExporter().createTableData(rows, columns);
    }

    @Override
    public TableExporter createTableExporter() {
        return new WinTableExporter();
    }

    @Override
    public TableImporter createTableImporter() {
        return new WinTableImporter();
    }
}
