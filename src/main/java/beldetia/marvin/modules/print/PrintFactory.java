package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewPanel;

import java.io.File;
import java.io.IOException;

/**
 * Creates the print provider for a print type. Types 0 and 1 print the visible view on a
 * single page; type 2 prints all molecules of the table, several per page, from the file
 * written by {@link TableSerializer}.
 */
public class PrintFactory {
    private final ViewPanel viewPanel;
    private final File serialFile;
    private final int molCount;

    /**
     * Factory for single view printing.
     */
    public PrintFactory(ViewPanel viewPanel) {
        this(viewPanel, null, 0);
    }

    /**
     * Factory for printing the whole table.
     *
     * @param viewPanel the view panel
     * @param serialFile the file the table was serialized to
     * @param molCount the number of molecules in the file
     */
    public PrintFactory(ViewPanel viewPanel, File serialFile, int molCount) {
        this.viewPanel = viewPanel;
        this.serialFile = serialFile;
        this.molCount = molCount;
    }

    /**
     * Creates the print provider.
     *
     * @param type 0 or 1 for the visible view, 2 for the whole table
     * @return the provider
     * @throws InstantiationException for an unknown type, or if the table file is missing or
     *         cannot be read
     */
    public PrintProvider createPrintProvider(int type) throws InstantiationException {
        switch (type) {
        case 0:
        case 1:
            return new SinglePageTable(viewPanel);
        case 2:
            if (serialFile == null) {
                throw new InstantiationException("No serialized table to print");
            }
            try {
                return new MultiPageTable(serialFile, molCount);
            } catch (IOException ex) {
                InstantiationException iex = new InstantiationException(
                        "Cannot read " + serialFile + ": " + ex.getMessage());
                iex.initCause(ex);
                throw iex;
            }
        default:
            throw new InstantiationException("Unknown print type: " + type);
        }
    }
}
