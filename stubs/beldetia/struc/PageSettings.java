package beldetia.struc;

/**
 * Replacement of the core library's page settings, which cannot be had: a grid of pages
 * (columns x rows, default 1 x 1), the zero-based selected page, and the page size in molecule
 * units (default 20 x 20).
 */
public class PageSettings implements Cloneable {
    private int columnCount;
    private int rowCount;
    private int selectedPage;
    private double pageWidth = 20;
    private double pageHeight = 20;

    /** One page. */
    public PageSettings() {
        this(1, 1);
    }

    public PageSettings(int columns, int rows) {
        columnCount = columns;
        rowCount = rows;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    /** Zero-based. */
    public int getSelectedPage() {
        return selectedPage;
    }

    /** Zero-based. */
    public void setSelectedPage(int selectedPage) {
        this.selectedPage = selectedPage;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * Returns {x, y, w, h} of a zero-based page in molecule units. Page p lies at column
     * p % columns and row p / columns; rows go downwards (negative y), so page 0 spans
     * x 0..w, y -h..0 and the pages run left to right, top to bottom.
     */
    public double[] getPageRect(int page) {
        int cols = Math.max(1, columnCount);
        int col = page % cols;
        int row = page / cols;
        return new double[] {col * pageWidth, -(row + 1) * pageHeight, pageWidth, pageHeight};
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
