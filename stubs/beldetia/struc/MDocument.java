package beldetia.struc;

/**
 * Replacement of the core library's document, which cannot be had: the main molecule graph and
 * its page settings. Creating a document, or setting its main graph, attaches the document to
 * the graph, so that {@link MoleculeGraph#getDocument()} returns it.
 */
public class MDocument {
    private MoleculeGraph main;
    private PageSettings pageSettings = new PageSettings();

    public MDocument(MoleculeGraph main) {
        setMainMoleculeGraph(main);
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    /**
     * Sets the main graph and attaches this document to it.
     */
    public void setMainMoleculeGraph(MoleculeGraph main) {
        this.main = main;
        if (main != null) {
            main.document = this;
        }
    }

    /** Never null; 1 x 1 unless set. */
    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /** A null argument restores the 1 x 1 default. */
    public void setPageSettings(PageSettings ps) {
        pageSettings = ps != null ? ps : new PageSettings();
    }

    /** True if the page grid has more than one page. */
    public boolean isMultipage() {
        return pageSettings.getColumnCount() * pageSettings.getRowCount() > 1;
    }
}
