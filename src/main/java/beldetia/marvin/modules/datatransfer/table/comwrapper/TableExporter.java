package beldetia.marvin.modules.datatransfer.table.comwrapper;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;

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
     *
     * @throws IOException if the file cannot be written
     */
    void exportToFile(TableData table, File f) throws IOException;

    /**
     * @return a Transferable holding the table, or null if it cannot be made
     */
    Transferable prepareTransferable(TableData table);

    /**
     * Creates an empty table to be filled and exported.
     */
    TableData createTableData(int rows, int columns);
}
