package beldetia.marvin.common.swing.modules;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.common.swing.AboutDialog;
import beldetia.marvin.util.Environment;
import beldetia.marvin.version.VersionInfo;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * About dialog implementation.
 */
public class AboutDialogImpl implements AboutDialog{
    /**
     * Classpath folder of the bundled icons; getIcon(String) appends a file name to it.
     */
    private static final String ICON_RESOURCE = "/beldetia/icons/marvin/";
    
    /** Pointer to the main JDialog. */
    private JDialog dialog;
    
    /** Pointer to the close button. */
    private JButton closeButton;
    
    /** Name of the program for which the dialog is created. */
    private String programName;
    
    /** Version string for the given program. */
    private String version;
    
    /** Pointer to the window founding this dialog */
    private Window parent;
    
    /**
     * Resource path resolved through this class; when set it replaces the icon chosen from the
     * program name.
     */
    private String iconURL;
    
    /**
     * Row captions for the info table, picked by index in createEditorPane, which emits them in a
     * different order: index 7 third and index 6 last.
     */
    String[] dataRows = {
        "Product Version:",
        "Build Date:",
        "Operating System:",
        "Java:",
        "Memory:",
        "Environment:",
        "Browser:",
        "Internal build id:"
    };
    
    /**
     * Optional newline-separated "name = value" lines that insertGraphicData turns into extra
     * table rows; null adds none.
     */
    String graphicData = null;
    
    public void setParent(Window parent){
        this.parent = parent;
    }
    
    public void setIconURL(String url){
        iconURL = url;
    }
    
    public void setProgramName(String name){
        programName = name;
    }
    
    public void setVersion(String version){
        this.version = version;
    }
    
    public void setGraphicsData(String data){
        this.graphicData = data;
    }
    
    /**
     * A new JDialog is created only when the parent is a Dialog or a Frame, using the matching
     * owner constructor.
     */
    public void show(){
        if(parent instanceof Dialog){
            dialog = new JDialog((Dialog)parent);
        }
        if(parent instanceof Frame){
            dialog = new JDialog((Frame)parent);
        }
        initComponents();
        
        // Disposing on close frees the window when it is closed from the title bar, as the Close
        // button does.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }
    
    /**
     * An explicit iconURL wins; otherwise the icon is picked from the lower-cased program name, so
     * programName must be set when iconURL is null.
     */
    private ImageIcon getIcon() {
        if (iconURL != null) {
            return new ImageIcon(AboutDialogImpl.class.getResource(iconURL));
        } else {
            return getIcon(programName.toLowerCase());
        }
    }

    /**
     * The first matching substring decides, checked in the order sketch, view, space; for example
     * "My Viewer" becomes "my viewer", contains "view" and gets mview64.png, and an unmatched name
     * gets an empty ImageIcon.
     */
    private static ImageIcon getIcon(String progname) {
        final Class cl = AboutDialogImpl.class;

        if (progname.indexOf("sketch") != -1) {
            return new ImageIcon(cl.getResource(ICON_RESOURCE
                    + "msketch64.png"));
        } else if (progname.indexOf("view") != -1) {
            return new ImageIcon(cl
                    .getResource(ICON_RESOURCE + "mview64.png"));
        } else if (progname.indexOf("space") != -1) {
            return new ImageIcon(cl.getResource(ICON_RESOURCE
                    + "mspace64.png"));
        } else {
            return new ImageIcon();
        }
    }

    /**
     * Sizes are shown in mebibytes with one decimal, e.g. 268435456 bytes / 1048576 = "256.0M".
     * The maximum part is left out when maxMemory reports Long.MAX_VALUE, which means no limit.
     */
    private String getMemoryInformation() {
        final StringBuffer sb = new StringBuffer();
        final Runtime rt = Runtime.getRuntime();
        final DecimalFormat fmt = new DecimalFormat("0.0");

        long maxmem = rt.maxMemory();

        if(Long.MAX_VALUE != maxmem) {
            sb.append(fmt.format(maxmem / 1048576.0));
            sb.append("M maximum, ");
        }

        long freemem = rt.freeMemory();
        long totalmem = rt.totalMemory();

        sb.append(fmt.format(totalmem / 1048576.0));
        sb.append("M total, ");
        sb.append(fmt.format(freemem / 1048576.0));
        sb.append("M free");

        return sb.toString();
    }

    /**
     * Top-level method to create components.
     */
    private void initComponents() {
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        JPanel dialogPane = new JPanel();
        JPanel contentPanel = new JPanel();
        JLabel label1 = new JLabel();
        JLabel label2 = new JLabel();
        // The fixed preferred size reserves room for the name label whatever the name's length.
        label2.setPreferredSize(new Dimension(330, 50));
        JLabel title1 = compFactory.createTitle("Copyright \u00a9 1998-2013 Acme Molecular Ltd.");
        JEditorPane editorPane1 = new JEditorPane();
        closeButton = new JButton();
        CellConstraints cc = new CellConstraints();
        dialog.setTitle("About " + programName);
        dialog.setResizable(false);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        dialogPane.setLayout(new BorderLayout());
        // Three columns (icon, gap, growing content) and nine rows; components go in rows 1, 3, 7
        // and 9, while row 5 stays empty but takes all the extra vertical space.
        contentPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                        FormFactory.DEFAULT_COLSPEC,
                        FormFactory.UNRELATED_GAP_COLSPEC,
                        new ColumnSpec(
                                ColumnSpec.FILL,
                                Sizes.PREFERRED,
                                1.0)
                },
                new RowSpec[] {
                        new RowSpec(
                                RowSpec.FILL,
                                Sizes.DEFAULT,
                                0.0),
                        FormFactory.UNRELATED_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.LINE_GAP_ROWSPEC,
                        new RowSpec(
                                RowSpec.CENTER,
                                Sizes.DEFAULT,
                                1.0),
                        FormFactory.LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC,
                        FormFactory.NARROW_LINE_GAP_ROWSPEC,
                        FormFactory.DEFAULT_ROWSPEC
                }));
        label1.setIcon(getIcon());
        contentPanel.add(label1, cc.xy(1, 1));
        label2.setText(programName);
        // The name label reuses the title font, enlarged to 18 point bold.
        label2.setFont(title1.getFont().deriveFont(Font.BOLD, 18f));
        contentPanel.add(label2, cc.xy(3, 1));
        JEditorPane pane = createEditorPane();
        pane.setFont(title1.getFont());
        contentPanel.add(pane, cc.xy(3, 3));
        contentPanel.add(title1, cc.xy(3, 7));
        editorPane1.setEditorKit(new HTMLEditorKit());
        editorPane1.setOpaque(false);
        editorPane1.setEditable(false);
        editorPane1.setText("<html> <body> <a href=\"http://www.acme-molecular.example\">http://www.acme-molecular.example</a></body> </html>");
        editorPane1.setBackground(SystemColor.window);
        addHyperlinkListener(editorPane1);
        contentPanel.add(editorPane1, cc.xy(3, 9));
        dialogPane.add(contentPanel, BorderLayout.CENTER);
        dialogPane.add(createButtonBar(), BorderLayout.SOUTH);
        contentPane.add(dialogPane, BorderLayout.CENTER);
        
        // pack sizes the dialog from the preferred sizes and must come before
        // setLocationRelativeTo, which centers the window using that final size.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }
    
    /**
     * Helper method to add an hyperlink listener to a component
     * which opens the hyperlink in the default browser.
     * @param editorPane the editor pane which is observed for the
     * hyperlink event.
     */
    private static void addHyperlinkListener(JEditorPane editorPane) {
        editorPane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e)
                {
                    // Only ACTIVATED events, i.e. clicks, open the browser; hover enter and exit
                    // events are ignored, and a launch failure is only printed.
                    if ( e.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
                        try {
                            BrowserLauncher.openURL(e.getURL().toString());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
    }
    
    /**
     * Helper method to create the Close button for the dialog.
     */
    private JPanel createButtonBar() {
        JPanel buttonBar = new JPanel();
        buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
        // Column 0 has weight 1 and takes the spare width, pushing the Close button in the
        // 80-pixel column 1 to the right edge.
        buttonBar.setLayout(new GridBagLayout());
        ((GridBagLayout)buttonBar.getLayout()).columnWidths = new int[] {0, 80};
        ((GridBagLayout)buttonBar.getLayout()).columnWeights = new double[] {1.0, 0.0};
        closeButton.setText("Close");
        closeButton.setFocusCycleRoot(true);
        closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
        buttonBar.add(closeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        
        return buttonBar;
    }
    
    private JEditorPane createEditorPane(){
        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new HTMLEditorKit());
        
        // product version, build date, internal build id, operating system, java, memory, environment, [browser]
        final String product = programName + " " + version;
        final String jvendor = System.getProperty("java.vendor");
        final String jver = System.getProperty("java.version");
        final String java1 = jvendor + " Java " + jver;

        String os = System.getProperty("os.arch");

        os +=  " " + System.getProperty("os.name");
        os +=  " " + System.getProperty("os.version");

        String browser;

        try { // a security manager may prevent reading these properties
            browser = System.getProperty("browser");
            // A missing browser property gives "-"; otherwise the name and version are joined with
            // a space.
            browser = (browser == null) ? "-" : browser + " " + System.getProperty("browser.version");
        } catch (SecurityException sex) {
            browser = "";
        }

        // Applets are checked first and split into trusted or untrusted, then Java Web Start;
        // anything else counts as an application.
        String env = Environment.APPLET ?
                (Environment.UNTRUSTED ? "Untrusted Applet" : "Trusted Applet") :
                (Environment.JAVAWEBSTART ? "Java Web Start" : "Application");

        if (Environment.isAdmin()) {
            env += " (with administrator rights)";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append("<html><body><table>");
        insertData(builder, dataRows[0], product);
        
        insertData(builder, dataRows[1], VersionInfo.buildDate());
        insertData(builder, dataRows[7], VersionInfo.getInternalVersionId());
        insertData(builder, dataRows[2], os);
        insertData(builder, dataRows[3], java1);
        insertData(builder, dataRows[4], getMemoryInformation());
        insertData(builder, dataRows[5], env);
        if(browser != null){
            insertData(builder, dataRows[6], browser);
        }
        if(graphicData != null){
            insertGraphicData(builder);
        }
        
        // Tab-separated name/value pairs from this property are appended after the graphics rows.
        String additionalData = System.getProperty("AboutDialogData");
        if(additionalData != null){
            insertAdditionalData(builder, additionalData);
        }
        
        builder.append("</table></body></html>");
        pane.setText(builder.toString());
        pane.setEditable(false);
        pane.setOpaque(false);
        return pane;
    }
    
    private void insertGraphicData(StringBuilder builder) {
        String[] rows = graphicData.split("\n");
        for(int i = 0; i < rows.length; i++){
            // Only lines that split into exactly two parts on " = " become rows; e.g. "Renderer =
            // OpenGL" gives a row, while a line with no separator or with two of them is dropped.
            String[] s = rows[i].split(" = ");
            if(s != null && s.length == 2){
                insertData(builder, s[0], s[1]);
            }
        }
    }
    
    private void insertAdditionalData(StringBuilder builder, String data) {
        // For example "a\tb\tc\td" yields the rows a→b and c→d.
        String[] dataElements = data.split("\t");
        // tab separated name/value pairs; an unpaired trailing name is skipped
        for(int i = 0; i + 1 < dataElements.length; i = i + 2){
            insertData(builder, dataElements[i], dataElements[i + 1]);
        }
    }
    
    /**
     * Appends one two-cell HTML row with the name in bold; name and value are inserted as given,
     * so any markup in them is rendered by the editor pane.
     */
    private void insertData(StringBuilder builder, String name, String value){
        builder.append("<tr><td><b>");
        builder.append(name);
        builder.append("</b></td><td>");
        builder.append(value);
        builder.append("</td></tr>");
    }
    
}
