package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The viewer window: a ViewPanel with the menu bar and a status bar (file, cell, page).
 */
public class MViewFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private final ViewPanel viewPanel;
    private final JLabel statusBar = new JLabel(" ");

    public MViewFrame() {
        super("View");
        viewPanel = new ViewPanel();
        viewPanel.setPreferredSize(new Dimension(640, 480));
        setJMenuBar(viewPanel.createMenuBar());
        getContentPane().add(viewPanel, BorderLayout.CENTER);
        statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewPanel.exit();
            }
        });
        pack();
        updateStatusBarSettings();
    }

    public ViewPanel getViewPanel() {
        return viewPanel;
    }

    /**
     * Shows the file name, the current cell of the molecule count and, when the current cell's
     * document has several pages, "Page i/n".
     */
    public void updateStatusBarSettings() {
        File f = viewPanel.getFile();
        StringBuilder sb = new StringBuilder(f != null ? f.getName() : "untitled");
        int n = viewPanel.getMolCount();
        if (n > 0) {
            sb.append("    ").append(viewPanel.getCurrentIndex() + 1).append('/').append(n);
            MDocument doc = viewPanel.getDocument();
            if (doc != null) {
                sb.append(PagesActions.pageStatus(doc));
            }
        }
        statusBar.setText(sb.toString());
    }

    /** The status bar text. */
    public String getStatusText() {
        return statusBar.getText();
    }

    /**
     * Opens the viewer window and the file given as argument, every record as a cell; closing the
     * window ends the program.
     */
    public static void main(final String[] args) {
        ClipboardHandler.startPermanentResources();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MolPanel.loadSkin();
                MViewFrame frame = new MViewFrame();
                frame.setVisible(true);
                if (args.length > 0) {
                    frame.getViewPanel().openFile(new File(args[0]));
                }
            }
        });
    }
}
