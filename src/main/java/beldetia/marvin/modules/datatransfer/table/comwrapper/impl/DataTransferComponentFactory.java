package beldetia.marvin.modules.datatransfer.table.comwrapper.impl;

import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableExporter;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableImporter;
import beldetia.marvin.modules.win.Jacob;

/**
 * Creates the components that exchange tables with office applications.
 */
public abstract class DataTransferComponentFactory {

    /**
     * @return the factory of this platform: the COM based one where Jacob is supported,
     *         otherwise null
     */
    public static DataTransferComponentFactory getInstance() {
        if (Jacob.getInstance().isSupported()) {
            return new WinDataTransferComponentsFactory();
        }
        return null;
    }

    /**
     * Creates an empty table with the given size.
     */
    public abstract TableData createTableDataElement(int rows, int columns);

    public abstract TableExporter createTableExporter();

    public abstract TableImporter createTableImporter();
}
