package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

/**
 * A table backed by a COM table object.
 */
class WinTableData extends WinObject implements TableData {
    private static final String METHOD_GET_CELL = "GetCell";

    /**
     * Wraps an existing COM table.
     */
    WinTableData(Dispatch dispatch) {
        setObject(dispatch);
    }

    /**
     * @return the COM cell, or an inert cell where the COM table has no cell object
     */
    @Override
    public CellData getCell(int row, int column) {
        Dispatch cell = DispatchUtil.callForDispatch(getObject(), METHOD_GET_CELL, row, column);
        if (cell == null) {
            return new NullCellData();
        }
        return new WinCellData(cell);
    }
}
