package beldetia.marvin.modules.datatransfer.table.comwrapper;

import java.awt.datatransfer.Transferable;
import java.io.File;

/**
 * Exports tables in the office table exchange format.
 */
public interface TableExporter {

    /**
     * Puts the table onto the system clipboard.
     */
    void exportToClipboard(TableData table);

    /**
     * Writes the table to a file.
     */
    void exportToFile(TableData table, File f);

    /**
     * @return a Transferable holding the table, or null if it cannot be made
     */
    Transferable prepareTransferable(TableData table);

    /**
     * Creates an empty table to be filled and exported.
     */
    TableData createTableData(int rows, int columns);
}
