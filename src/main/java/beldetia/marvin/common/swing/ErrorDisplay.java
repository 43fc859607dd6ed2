package beldetia.marvin.common.swing;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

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
                JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
