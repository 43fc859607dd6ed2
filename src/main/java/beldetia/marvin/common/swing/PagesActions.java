package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import javax.swing.JOptionPane;

/**
 * Messages of the page navigation of multipage documents.
 */
public class PagesActions {

    private PagesActions() {
    }

    /** Tells the user that the typed page number is not a page of the document. */
    public static void showErrorMessageDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, "Invalid page number", "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /** The status bar part of a multipage document, "    Page i/n"; empty for one page. */
    public static String pageStatus(MDocument doc) {
        if (!doc.isMultipage()) {
            return "";
        }
        PageSettings ps = doc.getPageSettings();
        return "    Page " + (ps.getSelectedPage() + 1) + "/" + ps.getColumnCount() * ps.getRowCount();
    }
}
