/*
 * Sends table data to a COM exporter object in one of three ways: to the clipboard through its
 * export method, to a file as the XML text the table itself produces, or as a Transferable read
 * back from the system clipboard after exporting. Each operation acts only on WinTableData and
 * does nothing, or yields null, for other TableData implementations. prepareTransferable relies on
 * the factory's flavor being registered so that the exported native format is recognised.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class WinTableExporter extends WinObject implements TableExporter {
    private static final String PROGID = "CXNSharedAddin.DataExporter";
    // methods
    private static final String METHOD_EXPORT_TO_CLIPBOARD = "ExportToClipboard";
    private static final String METHOD_TABLEDATA_TO_XML_STRING = "ToXMLString";
    private static final String METHOD_CREATE_TABLE_DATA = "CreateTableData";

    public WinTableExporter() {
        super(PROGID);
    }

    @Override
    public void exportToClipboard(TableData table) {
        if (table instanceof WinTableData) {
            DispatchUtil.callForVoid(getObject(), METHOD_EXPORT_TO_CLIPBOARD, ((WinTableData) table).getObject());
        }
    }

    @Override
    public void exportToFile(TableData table, File f) throws IOException {
        if (table instanceof WinTableData) {
            // The XML comes from the table's own dispatch, not from the exporter object.
            String xml = DispatchUtil.callForString(((WinTableData) table).getObject(), METHOD_TABLEDATA_TO_XML_STRING);
            FileWriter writer = null;
            try {
                writer = new FileWriter(f);
                writer.write(xml);
            } finally {
                if (writer != null) {
                    // a write error may show only when the buffer is flushed on close
                    writer.close();
                }
            }
        }
    }

    @Override
    public Transferable prepareTransferable(TableData table) {
        // The export must come first, because the contents read below are the ones it placed on
        // the clipboard.
        exportToClipboard(table);
        boolean retry = true;
        Transferable retval = null;
        // Reading the clipboard throws IllegalStateException while it is unavailable; the loop
        // retries until a read succeeds.
        while (retry) {
            try {
                Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                // A result is returned only when it offers the registered flavor; otherwise the
                // result is null.
                if (t.isDataFlavorSupported(WinDataTransferComponentsFactory.flavor)) {
                    retval = t;
                } else {
                    retval = null;
                }
                retry = false;
            } catch (IllegalStateException e) {
            }
        }   // end of while
        return retval;
    }

    @Override
    public TableData createTableData(int rows, int columns) {
        // Row and column counts go to the COM method unchecked, and its dispatch result is
        // wrapped.
        return new WinTableData(DispatchUtil.callForDispatch(getObject(), METHOD_CREATE_TABLE_DATA, rows, columns));
    }
}
