package beldetia.marvin.modules.print;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the molecules of a serialized table, several per page. Each page is a grid of
 * {@link #COLUMNS} x {@link #ROWS} cells; each cell shows one molecule with its record number
 * (and name, if any) below it. Molecules are read from the file only as far as the printed
 * pages need them.
 */
class MultiPageTable implements PrintProvider {
    /** Cells per row on a page. */
    static final int COLUMNS = 3;
    /** Cell rows on a page. */
    static final int ROWS = 4;
    private static final int PER_PAGE = COLUMNS * ROWS;
    private static final Font CAPTION_FONT = new Font("SansSerif", Font.PLAIN, 9);

    private final int molCount;
    private final List<Molecule> mols = new ArrayList<Molecule>();
    private MolImporter importer;
    private final MolPainter painter = new MolPainter();
    /**
     * -1 until the first page is printed.
     */
    private int lastPage = -1;

    /**
     * @param file the serialized table
     * @param molCount the number of molecules in it
     * @throws IOException if the file cannot be opened
     */
    public MultiPageTable(File file, int molCount) throws IOException {
        this.molCount = Math.max(0, molCount);
        this.importer = new MolImporter(file, null);
    }

    /**
     * @return the number of pages, at least 1
     */
    int getPageCount() {
        return Math.max(1, (molCount + PER_PAGE - 1) / PER_PAGE);
    }

    /**
     * @return true if the last printed page is the first one
     */
    public boolean isFirstPage() {
        return lastPage == 0;
    }

    /**
     * True until the last page has been printed.
     */
    public boolean hasMorePages() {
        return lastPage < getPageCount() - 1;
    }

    public boolean isMultiPageSupported() {
        return true;
    }

    /**
     * Draws the cells of the given page. Pages outside the page range are not drawn.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            return Printable.NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cellW = (int) pageFormat.getImageableWidth() / COLUMNS;
        int cellH = (int) pageFormat.getImageableHeight() / ROWS;
        g2.setFont(CAPTION_FONT);
        FontMetrics fm = g2.getFontMetrics();
        int captionH = fm.getHeight() + 2;
        int first = pageIndex * PER_PAGE;
        int last = Math.min(molCount, first + PER_PAGE);
        for (int i = first; i < last; i++) {
            int cell = i - first;
            int x = (cell % COLUMNS) * cellW;
            int y = (cell / COLUMNS) * cellH;
            g2.setColor(Color.lightGray);
            g2.drawRect(x, y, cellW - 1, cellH - 1);
            Molecule m = getMol(i);
            if (m != null && cellH - captionH > 2) {
                Graphics2D cg = (Graphics2D) g2.create(x + 1, y + 1, cellW - 2, cellH - captionH - 1);
                painter.setMol(m);
                painter.fitToSize(cellW - 2, cellH - captionH - 1);
                painter.paint(cg, cellW - 2, cellH - captionH - 1);
                cg.dispose();
            }
            g2.setColor(Color.black);
            g2.setFont(CAPTION_FONT);
            String caption = Integer.toString(i + 1);
            String name = (m != null) ? m.getName() : null;
            if (name != null && name.trim().length() > 0) {
                caption += "  " + name.trim();
            }
            g2.drawString(caption, x + 3, y + cellH - fm.getDescent() - 2);
        }
        lastPage = pageIndex;
        return Printable.PAGE_EXISTS;
    }

    /**
     * Returns the molecule of the given record, reading the file up to it. Null if the file
     * ends before it.
     */
    private Molecule getMol(int index) throws PrinterException {
        try {
            while (mols.size() <= index && importer != null) {
                Molecule m = importer.read();
                if (m == null) {
                    importer.close();
                    importer = null;
                } else {
                    mols.add(m);
                }
            }
        } catch (IOException ex) {
            PrinterException pex = new PrinterException("Cannot read molecule " + (index + 1) + ": " + ex.getMessage());
            pex.initCause(ex);
            throw pex;
        }
        return index < mols.size() ? mols.get(index) : null;
    }
}
