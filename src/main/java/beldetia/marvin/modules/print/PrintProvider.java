package beldetia.marvin.modules.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

/**
 * Draws printed pages for the print preview and the printer.
 */
public interface PrintProvider {

    /**
     * Draws the given page into the imageable area, whose top left corner is the origin of
     * the graphics context.
     *
     * @param g the graphics to draw to
     * @param pageFormat the page format
     * @param pageIndex zero-based page index
     * @return {@link java.awt.print.Printable#PAGE_EXISTS} if the page was drawn, else
     *         {@link java.awt.print.Printable#NO_SUCH_PAGE}
     * @throws PrinterException if drawing fails
     */
    int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException;

    /**
     * @return true if the provider can print more than one page
     */
    boolean isMultiPageSupported();

    /**
     * @return true if pages follow the last printed one
     */
    boolean hasMorePages();
}
