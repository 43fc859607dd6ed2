package beldetia.marvin.common.swing;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Reports errors of a panel to the user in error dialogs. The stack trace also goes to standard
 * error. Called from worker threads too; the dialog is then shown on the event thread and the
 * caller goes on at once.
 */
public class ErrorDisplay {

    private final Component parent;

    public ErrorDisplay(Component parent) {
        this.parent = parent;
    }

    /**
     * Shows message and, on a second line, the message of t (or its class name).
     */
    public void error(String message, Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        if (message != null) {
            sb.append(message);
        }
        if (t != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
        }
        show(sb.toString(), "Error");
    }

    /** Shows the message of t. */
    public void error(Throwable t) {
        error(null, t);
    }

    /**
     * Reports that the security manager denied access; what names the denied resource (e.g.
     * "file") or is null.
     */
    public void firewallError(SecurityException ex, String what) {
        ex.printStackTrace();
        String msg = "Access denied" + (what != null ? " to " + what : "") + ": " + ex.getMessage();
        show(msg, "Security error");
    }

    /** Shows the dialog, on the event thread. */
    protected void show(final String msg, final String title) {
        Runnable r = new Runnable() {
            public void run() {
                // a long message is wrapped, so that the dialog fits on the screen
                JOptionPane.showMessageDialog(parent, wrap(msg), title, JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** The message as text wrapped at the width of 50 columns, at spaces where it can be. */
    private static JTextArea wrap(String msg) {
        JTextArea t = new JTextArea(msg);
        t.setEditable(false);
        t.setOpaque(false);
        t.setFont(UIManager.getFont("Label.font"));
        t.setLineWrap(true);
        t.setWrapStyleWord(true);
        t.setColumns(50);
        // sized once, so that the preferred height is that of the wrapped lines
        t.setSize(t.getPreferredSize().width, Short.MAX_VALUE);
        return t;
    }
}
