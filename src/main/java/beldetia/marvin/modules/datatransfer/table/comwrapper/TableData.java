package beldetia.marvin.modules.datatransfer.table.comwrapper;

/**
 * A table of cells to exchange with office applications.
 */
public interface TableData {

    /**
     * @param row zero-based row
     * @param column zero-based column
     * @return the cell at the given position
     */
    CellData getCell(int row, int column);
}
