package beldetia.marvin.modules.datatransfer.table.comwrapper;

public interface CellData {
    /**
     * format of the cell
     */
    String getFormat();

    void setFormat(String value);

    /**
     * value of the cell
     */
    String getValue();

    void setValue(String value);

    /**
     * type of the value
     * String, datetime, number, currency, molecule
     */
    DataType getDataType();

    void setDataType(DataType dataType);

    public enum DataType {
        MOLECULE,
        STRING,
        NUMBER,
        DATETIME,
        CURRENCY;

        /**
         * Maps a stored ordinal back to its constant; any value outside 0..4, including negative
         * ones, falls back to STRING.
         */
        public static DataType valueOf(int value) {
            for (DataType t : values()) {
                if (t.ordinal() == value) {
                    return t;
                }
            }
            return DataType.STRING;
        }
    }
}
