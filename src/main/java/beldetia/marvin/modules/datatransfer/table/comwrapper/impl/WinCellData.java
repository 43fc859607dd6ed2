/*
 * Exposes a COM cell object through the CellData interface. Each getter and setter reads or writes
 * one named property of the wrapped dispatch through DispatchUtil, so nothing is cached on the
 * Java side. The data type travels as an integer ordinal and is turned back into an enum by
 * DataType.valueOf.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;
import beldetia.marvin.modules.win.DispatchUtil;
import beldetia.marvin.modules.win.WinObject;

import com.jacob.com.Dispatch;

class WinCellData extends WinObject implements CellData {
    private static final String PROGID = "CXNSharedAddin.CellData";
    // properties
    private static final String PROPERTY_FORMAT = "Format";
    private static final String PROPERTY_VALUE = "Value";
    private static final String PROPERTY_DATATYPE = "DataType";

    public WinCellData() {
        super(PROGID);
    }

    /**
     * Wraps an existing dispatch instead of passing the ProgID to the superclass, as the public
     * constructor does.
     */
    WinCellData(Dispatch dispatch) {
        setObject(dispatch);
    }

    @Override
    public String getFormat() {
        return DispatchUtil.getStringField(getObject(), PROPERTY_FORMAT);
    }

    @Override
    public void setFormat(String value) {
        DispatchUtil.putStringField(getObject(), PROPERTY_FORMAT, value);
    }

    @Override
    public String getValue() {
        return DispatchUtil.getStringField(getObject(), PROPERTY_VALUE);
    }

    @Override
    public void setValue(String value) {
        DispatchUtil.putStringField(getObject(), PROPERTY_VALUE,value);
    }

    @Override
    public DataType getDataType() {
        // Unknown codes fall back to STRING: a returned 2 gives NUMBER, while 7 matches no ordinal
        // and gives STRING.
        return DataType.valueOf(DispatchUtil.getIntField(getObject(), PROPERTY_DATATYPE));
    }

    @Override
    public void setDataType(DataType dataType) {
        DispatchUtil.putIntField(getObject(), PROPERTY_DATATYPE, dataType.ordinal());
    }
}
