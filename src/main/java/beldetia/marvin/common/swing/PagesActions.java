package beldetia.marvin.common.swing;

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
}
