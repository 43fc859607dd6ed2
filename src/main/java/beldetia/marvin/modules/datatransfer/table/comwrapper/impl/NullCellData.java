/*
 * Inert cell: each setter discards its argument, and the getters always return an empty format, an
 * empty value and the STRING type, whatever was set before.
 */
package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;

class NullCellData implements CellData {

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public void setFormat(String value) {
        ;
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public void setValue(String value) {
        ;
    }

    @Override
    public DataType getDataType() {
        return DataType.STRING;
    }

    @Override
    public void setDataType(DataType dataType) {
        ;
    }


}
