/*
 * Builds a modal, tabbed settings dialog for a molecule panel and copies the chosen values back
 * into that panel, its UserSettings and, on Windows, the registry. show stores the panel and its
 * containers, init builds a fresh dialog with one tab per settings group, and showDialog blocks
 * until the dialog is hidden, then applies the controls only if the ok action cleared the canceled
 * flag. Controls start from the current settings. A few choices are written at once, before OK.
 * Typed numbers are checked on focus loss, and an invalid one blocks OK through the shared
 * badvalue flag.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceDescriptorWriter;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanelFactory;
import beldetia.marvin.sketch.swing.modules.services.ServicePreferencesPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.Environment;
import beldetia.marvin.view.swing.ViewPanel;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Preferences dialog of MolPanel
 */
public class Preferences extends PreferencesDialogProvider implements ActionListener, FocusListener, DispOptConsts {
    /**
     * Values that restoreDefaults puts into the three Structure tab check boxes; unlike the other
     * structure defaults they are not read from the settings' default properties.
     */
    private final static boolean DEFAULT_SKETCH_VALENCEERR = true;
    private final static boolean DEFAULT_VALIDATE_SGROUPS_ON_CREATION = true;
    private final static boolean DEFAULT_VIEW_VALENCEERR = false;
    
    /**
     * Localized strings for every label and title in the dialog, loaded once when the class is
     * initialized; if the bundle is missing, only a message is printed and the field stays null.
     */
    private static final ResourceBundle RESOURCES;
    
    /**
     * Panel whose settings are edited; it also supplies the owner window, the UserSettings and the
     * service reader and writer. show or setPreferencesFor must set it before init runs, because
     * every tab builder reads from it.
     */
    private MolPanel molPanel;
    /**
     * Replaced by a new modal dialog on every init call; the escape action, the file chooser and
     * the error messages use it as their parent.
     */
    private JDialog dialog = null;
    private JTabbedPane tabbedPane;
    /**
     * Set to true by showDialog before the dialog opens and to false only by the ok action, so
     * closing through Cancel, Escape or the window frame leaves it true and nothing is applied.
     */
    private boolean canceled;
    /**
     * True after focusLost rejected a number in one of the four numeric fields; while it is set,
     * the ok action does nothing. It is cleared at the start of each focusLost and after every
     * event from a source that is not an Action.
     */
    private boolean badvalue = false;
    
    private JRadioButton carbonAlwaysRB;
    private JRadioButton carbonNeverRB;
    private JRadioButton carbonVisibleRB;
    
    private JRadioButton ligandOrderAlwaysRB;
    private JRadioButton ligandOrderNeverRB;
    private JRadioButton ligandOrderWithDefinitionRB;
    
    private JRadioButton bondsDownWedgeMDLRB;
    private JRadioButton bondsDownWedgeDaylightRB;
    /**
     * Indexed like ANYBOND_STYLES: button i stands for ANYBOND_STYLES[i], so showDialog can map
     * the selected index straight back to a style string.
     */
    private JRadioButton[] bondsViewAnyBondRB;
    private JRadioButton[] bondsSketchAnyBondRB;
    private JRadioButton withAtomTerminalBondDeletionStyleRB;
    private JRadioButton withoutAtomTerminalBondDeletionStyleRB;
    private JRadioButton bondsCoordMulticentSolidRB;
    private JRadioButton bondsCoordMulticentHashedRB;
    private JRadioButton bondsCoordSolidRB;
    private JRadioButton bondsCoordArrowRB;
    
    private FontAttrPanel atomFontPanel;
    private FontAttrPanel chargeFontPanel;
    
    /**
     * Last accepted value of the matching text field. The text field may hold unchecked input, so
     * showDialog applies this value and not the text; the three other double fields below follow
     * the same rule.
     */
    private double bondSpacingVal;
    private JTextField bondSpacingTF;
    
    private JSlider fogSlider;
    private JComponent fogTitle;
    
    private double wireThicknessVal;
    private JTextField wireThicknessTF;
    
    private double threedimStickwVal;
    private JTextField threedimStickwTF;
    
    private double threedimRadiusVal;
    private JTextField threedimRadiusTF;
    
    private JCheckBox sketchValenceErrCB;
    private JCheckBox viewValenceErrCB;
    private JCheckBox sketchBondDraggedAlongCB;
    private JCheckBox lonePairsAsLineCB;
    private JCheckBox chargeWithCircleCB;
    private JCheckBox lonePairAutoCalcCB;
    private JCheckBox validateSgroupsAtCreationCB;
    
    private Action okAction;
    private Action cancelAction;
    private Action restoreDefaultsAction;
    private Action helpAction;
    
    private CheckerConfigurationPanel checkerConfigurationPanel = null;
    private ServicePreferencesPanel serviceConfigurationPanel = null;
    private ServiceContainer serviceContainer = null;
    private CheckerContainer checkerContainer = null;
    
    private JCheckBox oleEditNeedConfirmation;
    private JCheckBox oleStandaloneModeOn;
    private JCheckBox oleMaximization;
    private JComboBox appearanceSkinCombo;
    private JComboBox marvinViewLayoutCombo;
    private JTextField locationTextField;
    private ButtonGroup locationRBGroup;
    private JButton saveBrowseButton;
    private JComboBox defaultSaveFormatCombo;
    private JSpinner recentFileEntriesSpinner;
    private JTextField imageImportServiceURLTextField;
    private JTextField nameIOServiceURLTextField;
    private JCheckBox saveLoadGUISettings_CB;
    private JCheckBox saveLoadZoomFactor_CB;
    
    /**
     * One filter per format listed in the Save tab, in the same order as the combo items, so the
     * combo's selected index picks the format id; it is null until createSavePanel runs.
     */
    private MolFileFilter[] mff = null;
    
    /**
     * Names of the installed look and feels, in the order UIManager reports them, plus the map
     * from each name to its class name; both are filled in the static initializer, shared by all
     * instances, and empty when skins are disabled.
     */
    private static String[] skinIds = null;
    private static Hashtable<String, String> skinClassNames = null;
    /**
     * Look and feel that is active when this class is initialized; restoreDefaults selects its
     * name in the skin combo.
     */
    public static final LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();

    /**
     * Registry locations that createOLEServerPanel reads and showDialog writes for the OLE tab.
     * Three numeric values live under the settings key in HKEY_CURRENT_USER, and the three class
     * keys under HKEY_CLASSES_ROOT are switched by the standalone mode option.
     */
    private static final String OLE_SETTINGS_REGKEY = "Software\\BeldeTia\\MarvinOLE\\Settings";
    private static final String OLE_NEED_CONFIRMATION_REGVALNAME = "ConfirmationDialog";
    private static final String OLE_STANDALONE_MODE_REGVALNAME = "StandaloneMode";
    private static final String OLE_STANDALONE_MODE_VERB_VALUE = "&Edit,0,2";
    private static final String OLE_STANDALONE_MODE_ON_KEY = "CLSID\\{E9C44309-37DA-4892-8D55-349568E1208A}\\Verb\\-3";
    private static final String OLE_STANDALONE_MODE_OFF_KEY = "CLSID\\{E9C44309-37DA-4892-8D55-349568E1208A}\\Verb\\0";
    private static final String OLE_STANDALONE_MODE_DISTURBING_KEY = "CLSID\\{E9C44309-37DA-4892-8D55-349568E1208A}\\Verb\\-1";
    private static final String OLE_MAXIMIZATION_KEY = "Maximized";

    static {
        // Runs once when the class is loaded. The bundle is looked up through MolPanel by this
        // class's fully qualified name. The skin tables are always set, filled or empty, so
        // addLookAndFeel and showDialog can use them without null checks.
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(Preferences.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Preferences.properties not found");
        }        
        RESOURCES = rc;
        if (Environment.isSkinEnabled()) {
            initSkins();
        } else {
            skinIds = new String[0];
            skinClassNames = new Hashtable<String, String>();
        }
    }
    
    private static void initSkins() {        
        // Copies each installed look and feel's display name into skinIds and maps it to its class
        // name; two entries with the same name share one map key, and the later class wins.
        UIManager.LookAndFeelInfo[] lafi = UIManager.getInstalledLookAndFeels();
        skinIds = new String[lafi.length];
        skinClassNames = new Hashtable<String, String>();
        for (int i = 0; i < lafi.length; i++) {
            skinIds[i] = lafi[i].getName();
            skinClassNames.put(lafi[i].getName(), lafi[i].getClassName());
        }
    }

    public Preferences() {
        // The four dialog buttons share these Action objects. Each action is labelled from the
        // shared MolPanel resource bundle, and actionPerformed tells them apart by comparing the
        // event's action command with these ids.
        okAction = createAction("ok");
        cancelAction = createAction("cancel");
        restoreDefaultsAction = createAction("restoreDefaults");
        helpAction = createAction("help");
    }

    private Action createAction(String id) {
        DelegatingAction result = new DelegatingAction(id, MolPanel.GRESOURCES.getString(id));
        result.addActionListener(this);
        return result;
    }
    
    /**
     * Creates and shows the Preferences dialog for the given MolPanel
     * @param panel MolPanel for which the Prefences dialog belongs
     * @param servicesContainer
     * @param checkersContainer
     */
    @Override
    public void show(MolPanel panel, ServiceContainer servicesContainer, CheckerContainer checkersContainer) {
        // The panel and containers are stored before init because building the tabs reads the
        // panel's settings; showDialog then blocks until the modal dialog closes and applies the
        // values. Each call rebuilds the dialog, but the checker and service panels are created
        // once and reused.
        molPanel = panel;
        serviceContainer = servicesContainer;
        checkerContainer = checkersContainer;
        init();
        showDialog();
    }
    
    /**
     * Sets the dialog's MolPanel
     * @param panel
     */
    public void setPreferencesFor(MolPanel panel) {
        // Only replaces the panel reference and builds no controls, so tabs that already exist
        // keep the values read from the previous panel until show runs init again.
        molPanel = panel;
    }
    
    private void init() {
        Window parent;
        // The dialog is modal and owned by whichever window holds the panel, a dialog or a frame;
        // after pack it is centred over that same window.
        if(molPanel.isParentWindowDialog()) {
            dialog = new JDialog(molPanel.getParentDialog(),true);
            parent = molPanel.getParentDialog();
        } else {
            dialog = new JDialog(molPanel.getParentFrame(),true);
            parent = molPanel.getParentFrame();
        }

        // Escape only hides the dialog and leaves canceled true, so showDialog applies nothing.
        handleEsc();

        ResourceBundle rc = RESOURCES;
        dialog.setTitle(rc.getString("Preferences"));
        dialog.getContentPane().setLayout(new BorderLayout());
        JPanel dialogPane = new JPanel();
        dialogPane.setLayout(new BorderLayout());
        dialogPane.setBorder(Borders.TABBED_DIALOG_BORDER);
        CellConstraints cc = new CellConstraints();
        Container contentPane;
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout());
        
        // The tab order is fixed. Each tab component carries a name set by its builder, and
        // restoreDefaults uses that name to decide which tab to reset.
        tabbedPane = new JTabbedPane();
        tabbedPane.add(rc.getString("Display"), createDisplayPanel());
        tabbedPane.add(rc.getString("Bonds"), createBondsPanel());
        tabbedPane.add(rc.getString("Structure"), createStructurePanel());
        tabbedPane.add(rc.getString("Checkers"), getCheckersPanel());
        tabbedPane.add(rc.getString("Services"), getServiceConfigurationPanel());
        tabbedPane.add(rc.getString("Save"), createSavePanel());
        JPanel panel = null;
        // The OLE tab exists only when this test passes; showDialog writes the OLE check boxes
        // under the same test, so it never reads fields that were not created.
        if ((Environment.MSWINDOWS) && (Jacob.getInstance().isSupported()) && (Jacob.getInstance().getOLEDocument().isUsable())) {
            panel = createOLEServerPanel();
            tabbedPane.add(rc.getString("OLEServer"), panel);
        }
        
        contentPane.add(tabbedPane, BorderLayout.NORTH);
        dialogPane.add(contentPane, BorderLayout.CENTER);
        dialogPane.add(addOkCancelPanel(cc), BorderLayout.SOUTH);
        dialog.getContentPane().add(dialogPane, BorderLayout.CENTER);
        // The dialog cannot be resized, so pack fixes its size from the preferred sizes of all
        // tabs; setLookAndFeelForDialog packs again when the skin selection changes.
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    private void handleEsc() {
        // Binds Escape in the root pane's ancestor-of-focused-component input map, so the key
        // works whichever control inside the dialog has focus.
        JRootPane rootPane = dialog.getRootPane();
        InputMap iMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        ActionMap aMap = rootPane.getActionMap();
        aMap.put("escape", new AbstractAction() {
            private static final long serialVersionUID = -1008562546846185747L;
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
            }
        });
    }

    private JPanel addOkCancelPanel(CellConstraints cc) {
        JPanel buttonBar = new JPanel();
        buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        // Column 1 is glue that takes all spare width and pushes the four buttons to the right
        // edge; the buttons sit in columns 2, 4, 6 and 8 with related gaps between them.
        buttonBar.setLayout(new FormLayout(new ColumnSpec[] {FormFactory.GLUE_COLSPEC, FormFactory.BUTTON_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC, FormFactory.BUTTON_COLSPEC, FormFactory.RELATED_GAP_COLSPEC, FormFactory.BUTTON_COLSPEC,
                FormFactory.RELATED_GAP_COLSPEC, FormFactory.BUTTON_COLSPEC}, RowSpec.decodeSpecs("pref")));

        final JButton helpButton = new JButton(helpAction);
        buttonBar.add(helpButton, cc.xy(2, 1));
        buttonBar.add(new JButton(restoreDefaultsAction), cc.xy(4, 1));
        buttonBar.add(new JButton(okAction), cc.xy(6, 1));
        buttonBar.add(new JButton(cancelAction), cc.xy(8, 1));
        
        // Any exception while attaching context help is ignored, so a help setup problem never
        // stops the button bar from being built.
        try {
            molPanel.enableHelpOnButton(helpButton, "Gui.Dialogs.Preferences");
        } catch (Exception ex) {
        }
        return buttonBar;
    }
    
    private JPanel createDisplayPanel() {
        JPanel panel = new JPanel();
        panel.setName("display");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        // Seven columns: labels in 1, numeric fields in 3, and two growing fill columns, 5 and 7,
        // for the right-hand groups. Odd rows 1 to 21 hold content and even rows are gaps; row 19
        // is top-aligned and takes spare height. The add methods below place components by these
        // row and column numbers.
        panel.setLayout(new FormLayout(new ColumnSpec[] {FormFactory.DEFAULT_COLSPEC, FormFactory.UNRELATED_GAP_COLSPEC, FormFactory.PREF_COLSPEC,
                FormFactory.UNRELATED_GAP_COLSPEC, new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1.0), FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0)}, new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                new RowSpec(RowSpec.TOP, Sizes.PREFERRED, 1), FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC}));
        
        CellConstraints cc = new CellConstraints();
        
        UserSettings settings = molPanel.getUserSettings();
        String fname = settings.getAtomFont().getFamily();
        // Converts the stored atom size to a point size, with 0.4 mapping to 12: a size of 0.5
        // gives 12 * 1.25 = 15. showDialog applies the inverse, 0.4 * size / 12.
        double fsize = 12 * (settings.getAtomSize() / 0.4);
        atomFontPanel = new FontAttrPanel(null, 5, fname, 0, fsize, null, 0, 0, null);
        JComponent title1 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("Display.AtomSymbols"));
        panel.add(title1, cc.xywh(1, 1, 5, 1));
        panel.add(atomFontPanel, cc.xywh(1, 3, 5, 1));
        
        // Sections: draw settings in rows 5 to 13 on the left, object check boxes in rows 5 to 11
        // on the right, then skin and charge label in rows 15 and 17, and view layout and fog in
        // rows 19 and 21.
        addDisplayDrawSettings(panel, cc);
        addObjectSettings(panel, cc);
        addLookAndFeel(panel, cc, Environment.isSkinEnabled());
        addMarvinViewLayout(panel, cc);
        addDepthCueSlider(panel, cc);
        addChargeLabelPanel(panel, cc);
        return panel;
    }
    
    private void addChargeLabelPanel(JPanel panel, CellConstraints cc) {
        JComponent title1 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("Display.ChargeLabel"));
        panel.add(title1, cc.xywh(5, 15, 3, 1));
        
        UserSettings settings = molPanel.getUserSettings();
        String fname = settings.getCircledChargeFont().getFamily();
        // Uses the same 0.4-to-12 conversion as the atom symbols, but the point size is cast to an
        // int: a stored size of 0.35 gives 10.5, shown as 10, and applying that gives 0.4 * 10 /
        // 12, about 0.333.
        double fsize =  12 * (settings.getCircledChargeSize() / 0.4);
        chargeFontPanel = new FontAttrPanel(null, 5, fname, 0, (int) fsize, null, 0, 0, null);
        panel.add(chargeFontPanel, cc.xywh(5,17,3,1));
    }
    
    private void addMarvinViewLayout(JPanel panel, CellConstraints cc) {
        JComponent title1 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("Display.MarvinViewLayout")); 
        panel.add(title1, cc.xywh(1,19,3,1));
        // Item positions are the stored layout index: 0 automatic, 1 molecule matrix, 2
        // spreadsheet. The listener is added before the initial selection, so that selection
        // already passes through actionPerformed, which writes the same index back. Later changes
        // are written to the settings immediately, even if the dialog is cancelled.
        marvinViewLayoutCombo = new JComboBox();
        marvinViewLayoutCombo.insertItemAt("Automatic", 0);
        marvinViewLayoutCombo.insertItemAt("Molecule matrix", 1);
        marvinViewLayoutCombo.insertItemAt("Spreadsheet", 2); 
        panel.add(marvinViewLayoutCombo, cc.xywh(1, 21, 3, 1));
        marvinViewLayoutCombo.setActionCommand("marvinViewLayout");
        marvinViewLayoutCombo.addActionListener(this);
        marvinViewLayoutCombo.setSelectedIndex(molPanel.getUserSettings().getViewLayout());
    }
    
    private void addDepthCueSlider(JPanel panel, CellConstraints cc) { 
        fogTitle = DefaultComponentFactory.getInstance()
            .createTitle(RESOURCES.getString("Display.FogSlider") + ": ");
        panel.add(fogTitle, cc.xy(5,19));

        fogTitle.setEnabled(true);

        // Range 0 to 100, starting at the stored fog factor, with ticks every 10 and text labels
        // only at 0, 33, 66 and 100; showDialog applies the raw slider value.
        fogSlider = new JSlider( JSlider.HORIZONTAL, 0, 100, molPanel.getUserSettings().getFogFactor());
        panel.add(fogSlider, cc.xy(5,21));
        fogSlider.setMajorTickSpacing(10);
        fogSlider.setPaintTicks(true);

        Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
        labelTable.put( new Integer( 0 ), new JLabel(RESOURCES.getString("Display.FogNoFog")) );
        labelTable.put( new Integer( 33 ), new JLabel(RESOURCES.getString("Display.FogWeak")) );
        labelTable.put( new Integer( 66 ), new JLabel(RESOURCES.getString("Display.FogMedium")) );
        labelTable.put( new Integer( 100 ), new JLabel(RESOURCES.getString("Display.FogStrong")) );
        fogSlider.setLabelTable( labelTable );

        fogSlider.setPaintLabels(true);
    }
    
    private void addCarbonLabelSettings(JPanel panel, CellConstraints cc) {
        JComponent title1 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("carbonLabel"));
        panel.add(title1, cc.xy(1, 9));
        
        carbonAlwaysRB = new JRadioButton(RESOURCES.getString("carbonAlways"));
        panel.add(carbonAlwaysRB, cc.xy(3, 9));
        
        carbonNeverRB = new JRadioButton(RESOURCES.getString("carbonNever"));
        panel.add(carbonNeverRB, cc.xy(3, 11));
        
        carbonVisibleRB = new JRadioButton(RESOURCES.getString("carbonVisible"));
        panel.add(carbonVisibleRB, cc.xy(3, 13));
        
        // Any value other than on or off selects the third button, which showDialog writes back as
        // inChain, so an unknown stored value becomes inChain once OK is pressed.
        String cv = molPanel.getCarbonVisibility();
        
        if (cv.equals("on")) {
            carbonAlwaysRB.setSelected(true);
        } else if (cv.equals("off")) {
            carbonNeverRB.setSelected(true);
        } else {
            carbonVisibleRB.setSelected(true);
        }
                
        ButtonGroup group = new ButtonGroup();
        group.add(carbonAlwaysRB);
        group.add(carbonNeverRB);
        group.add(carbonVisibleRB);
    }
    
    private void addLigandOrderLabelSettings(JPanel panel, CellConstraints cc) {
        JComponent title1 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("ligandOrderLabel"));
        panel.add(title1, cc.xy(1, 15));

        ligandOrderAlwaysRB = new JRadioButton(RESOURCES.getString("ligandOrderAlways"));
        panel.add(ligandOrderAlwaysRB, cc.xy(3, 15));

        ligandOrderNeverRB = new JRadioButton(RESOURCES.getString("ligandOrderNever"));
        panel.add(ligandOrderNeverRB, cc.xy(3, 17));

        ligandOrderWithDefinitionRB = new JRadioButton(RESOURCES.getString("ligandOrderWithDefinition"));
        panel.add(ligandOrderWithDefinitionRB, cc.xy(3, 19));


        // The constant is compared first, so a null value selects nothing rather than failing. An
        // unmatched value leaves the group without a selection, and showDialog then writes off.
        String cv = molPanel.getLigandOrderVisibility();
        if ("on".equals(cv)) {
            ligandOrderAlwaysRB.setSelected(true);
        } else if ("off".equals(cv)) {
            ligandOrderNeverRB.setSelected(true);
        } else if ("showOnlyWithDefinition".equals(cv)) {
            ligandOrderWithDefinitionRB.setSelected(true);
        }

        ButtonGroup group = new ButtonGroup();
        group.add(ligandOrderAlwaysRB);
        group.add(ligandOrderNeverRB);
        group.add(ligandOrderWithDefinitionRB);
    }
    
    private void addDisplayDrawSettings(JPanel panel, CellConstraints cc) {
        UserSettings settings = molPanel.getUserSettings();
        ResourceBundle rc = RESOURCES;
        JComponent title = DefaultComponentFactory.getInstance()
                .createTitle(rc.getString("Display.DrawSettings"));
        panel.add(title, cc.xywh(1, 5, 5, 1));
        
        // The backing values are taken from the settings before the fields show them; after that,
        // focusLost replaces them only with positive numbers.
        bondSpacingVal = settings.getBondSpacing();
        wireThicknessVal = settings.getWireThickness();
        
        JLabel label1 = new JLabel(rc.getString("Display.bondSpacing") + ":");
        panel.add(label1, cc.xy(1, 7));
        
        // Each numeric field registers this object as its focus listener. focusLost identifies the
        // field by reference, so a new numeric field must also be added to its comparisons.
        bondSpacingTF = new JTextField(5);
        bondSpacingTF.setText(String.valueOf(bondSpacingVal));
        bondSpacingTF.addFocusListener(this);
        panel.add(bondSpacingTF, cc.xy(3, 7));
        
        JLabel label2 = new JLabel(rc.getString("Display.wireThickness") + ":");
        panel.add(label2, cc.xy(1, 9));
        
        wireThicknessTF = new JTextField(5);
        wireThicknessTF.setText(String.valueOf(wireThicknessVal));
        wireThicknessTF.addFocusListener(this);
        panel.add(wireThicknessTF, cc.xy(3, 9));
        
        threedimStickwVal = settings.getStickThickness();
        threedimRadiusVal = settings.getBallRadius();
        
        JLabel label3 = new JLabel(rc.getString("Display.stickDiameter") + ":");
        panel.add(label3, cc.xy(1, 11));
        
        threedimStickwTF = new JTextField(5);
        threedimStickwTF.setText(String.valueOf(threedimStickwVal));
        threedimStickwTF.addFocusListener(this);
        panel.add(threedimStickwTF, cc.xy(3, 11));
        
        JLabel label4 = new JLabel(rc.getString("Display.ballRadius") + ":");
        panel.add(label4, cc.xy(1, 13));
        
        threedimRadiusTF = new JTextField(5);
        threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
        threedimRadiusTF.addFocusListener(this);
        panel.add(threedimRadiusTF, cc.xy(3, 13));
    }

    private void addObjectSettings(JPanel panel, CellConstraints cc) {
        ResourceBundle rc = RESOURCES;
        
        JComponent title = DefaultComponentFactory.getInstance().createTitle(rc.getString("Display.ObjectSettings"));
        panel.add(title, cc.xywh(5, 5, 3, 1));
        
        // Each box gets an action command and this listener, and its initial state comes from the
        // settings through the small setters at the end of the class; showDialog reads all three
        // back.
        sketchBondDraggedAlongCB = new JCheckBox(rc.getString("Display.BondInHand"));
        sketchBondDraggedAlongCB.setActionCommand("sketchBondDraggedAlong");
        sketchBondDraggedAlongCB.addActionListener(this);
        setSketchBondDraggedAlong(molPanel.getUserSettings().isBondDraggedAlong());
        
        panel.add(sketchBondDraggedAlongCB, cc.xywh(5, 7, 3, 1));
        
        lonePairsAsLineCB = new JCheckBox(rc.getString("Display.LonePairsAsLine"));
        lonePairsAsLineCB.setActionCommand("lonePairsAsLine");
        lonePairsAsLineCB.addActionListener(this);
        setLonePairsAsLine(molPanel.getUserSettings().isDisplayLonePairsAsLine());
        panel.add(lonePairsAsLineCB, cc.xywh(5, 9, 3, 1));
        
        chargeWithCircleCB = new JCheckBox(rc.getString("Display.ChargeWithCircle"));
        chargeWithCircleCB.setActionCommand("chargeWithCircle");
        chargeWithCircleCB.addActionListener(this);
        setChargeWithCircle(molPanel.getUserSettings().isDisplayChargeWithCircle());
        panel.add(chargeWithCircleCB, cc.xywh(5, 11, 3, 1));
    }

    private void addLookAndFeel(JPanel panel, CellConstraints cc, boolean enabled) {
        ResourceBundle rc = RESOURCES;        
        JComponent title = DefaultComponentFactory.getInstance()
                .createTitle(rc.getString("Display.LookAndFeel"));        
        panel.add(title, cc.xywh(1, 15, 3, 1));
        // Lists skinIds; a new combo built from an array starts on its first item. The loop then
        // selects the name whose class equals the active look and feel's class, and each selection
        // change fires appearanceSkin through actionPerformed.
        appearanceSkinCombo = new JComboBox(skinIds);
        panel.add(appearanceSkinCombo, cc.xywh(1,17,3,1));
        appearanceSkinCombo.setActionCommand("appearanceSkin");
        appearanceSkinCombo.addActionListener(this);
        Iterator<String> it = skinClassNames.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();
            if (UIManager.getLookAndFeel().getClass().getName().equals(skinClassNames.get(name))) {
                appearanceSkinCombo.setSelectedItem(name);
            }
        }
        // Stays visible but disabled when skins are off, in which case the list is empty.
        appearanceSkinCombo.setEnabled(enabled);
    }
    
    private JPanel createSavePanel() {
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();
        UserSettings settings = molPanel.getUserSettings();
        
        JPanel panel = new JPanel();
        panel.setName("save");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        // Five columns: titles in 1, a growing field in 3, and a button or spinner in 5. Rows 1 to
        // 7 hold the location group, then format, MRV options, recent entries and the two service
        // URLs at odd rows 9 to 19.
        panel.setLayout(new FormLayout(new ColumnSpec[] {FormFactory.DEFAULT_COLSPEC, FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0), FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC}, new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, 
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC}));
        
        JLabel defaultLocationTitle = compFactory.createTitle(RESOURCES.getString("Save.defaultLocation")); // NOI18N
        panel.add(defaultLocationTitle, cc.xy(1, 1));

        // Starts with the stored working directory or empty text; the radio button block below
        // then decides whether it stays enabled and filled.
        locationTextField = new JTextField();
        if (settings.getLoadWorkingDir() != null) {
            locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
        } else {
            locationTextField.setText(""); // NOI18N
        }
        panel.add(locationTextField, cc.xy(3, 7));
        
        saveBrowseButton = new JButton(RESOURCES.getString("Save.browseButton")); // NOI18N
        saveBrowseButton.setName("saveBrowseButton"); // NOI18N
        saveBrowseButton.setActionCommand("saveBrowseButton"); // NOI18N
        saveBrowseButton.addActionListener(this);
        panel.add(saveBrowseButton, cc.xy(5, 7));

        // Each button's action command is the exact string stored as the load/save location
        // setting: the stored value selects the button here, and showDialog saves the selected
        // button's command unchanged. For startup and last location, the path field and browse
        // button are disabled and cleared; for custom location, they are enabled and show the
        // stored working directory.
        JRadioButton locationRB1 = new JRadioButton(); // NOI18N
        locationRB1.setText(RESOURCES.getString("Save.startup")); // NOI18N
        locationRB1.setActionCommand("saveStartupLocation"); // NOI18N
         if ("saveStartupLocation".equals(settings.getLoadSaveLocation())) { // NOI18N
            locationRB1.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            saveBrowseButton.setEnabled(false);
            locationTextField.setText(""); // NOI18N
        }
        locationRB1.addActionListener(this);
        panel.add(locationRB1, cc.xy(3, 1));

        JRadioButton locationRB2 = new JRadioButton(); // NOI18N
        locationRB2.setText(RESOURCES.getString("Save.lastLocation")); // NOI18N
        locationRB2.setActionCommand("saveLastLocation"); // NOI18N
        if ("saveLastLocation".equals(settings.getLoadSaveLocation())) { // NOI18N
            locationRB2.setSelected(true);
            locationTextField.setEnabled(false);
            locationTextField.setEditable(false);
            locationTextField.setText(""); // NOI18N
            saveBrowseButton.setEnabled(false);
        }
        locationRB2.addActionListener(this);
        panel.add(locationRB2, cc.xy(3, 3));
        
        JRadioButton locationRB3 = new JRadioButton(); // NOI18N
        locationRB3.setText(RESOURCES.getString("Save.customDir")); // NOI18N
        locationRB3.setActionCommand("saveCustomLocation"); // NOI18N
        if ("saveCustomLocation".equals(settings.getLoadSaveLocation())) { // NOI18N
            locationRB3.setSelected(true);
            locationTextField.setEnabled(true);
            locationTextField.setEditable(true);
            saveBrowseButton.setEnabled(true);
            if (settings.getLoadWorkingDir() != null) {
                locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
            } else {
                locationTextField.setText(""); // NOI18N
            }
        }
        locationRB3.addActionListener(this);  
        panel.add(locationRB3, cc.xy(3, 5));
        // Added in the order startup, last, custom; restoreDefaults relies on this order when it
        // selects the second element.
        locationRBGroup = new ButtonGroup();
        locationRBGroup.add(locationRB1);
        locationRBGroup.add(locationRB2);
        locationRBGroup.add(locationRB3);
        
        // The flag masks are passed unchanged to MFileFormatUtil.findFormats. Each returned format
        // gets a MolFileFilter, whose description becomes the combo text.
        long flags = 0; // NOI18N
        flags |= 1L;
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, flags, flags | 0x80L | 0x100L);
        mff = new MolFileFilter[formats.length];
        String[] formatIds = new String[formats.length];
        // Falls back to the first format when the stored default save format matches none; if
        // several match, the last match wins because the loop does not stop.
        int selectedIndex = 0;
        String dffmt = settings.getDefaultSaveFormat();
        for(int i = 0; i < formats.length; i++) {
            mff[i] = new MolFileFilter(formats[i]);
            formatIds[i] = mff[i].getDescription();
            if(dffmt.equals(mff[i].getFormat())) {
                selectedIndex = i;
            }
        }
                
        JComponent defaultSaveFormatLabel = compFactory.createTitle(RESOURCES.getString("Save.defaultSaveFormat_Label")); // NOI18N
        panel.add(defaultSaveFormatLabel, cc.xy(1, 9));
        defaultSaveFormatCombo = new JComboBox(formatIds);
        defaultSaveFormatCombo.setSelectedIndex(selectedIndex);
        panel.add(defaultSaveFormatCombo, cc.xywh(3, 9, 3, 1));

        JComponent saveControlLabel = compFactory.createTitle(RESOURCES.getString("Save.saveSettingsIntoMRV")); // NOI18N
        panel.add(saveControlLabel, cc.xy(1, 11));

        // Both MRV check boxes start from the settings. Through their action commands, they write
        // to the panel or the settings as soon as they are clicked, not when OK is pressed.
        boolean isChecked = settings.getSaveGUIPropertiesInMRV();
        saveLoadGUISettings_CB = new JCheckBox(RESOURCES.getString("Save.saveLoadGUISettings_CB"), isChecked); // NOI18N
        saveLoadGUISettings_CB.setEnabled(true);
        saveLoadGUISettings_CB.setActionCommand("saveLoadGUISettings"); // NOI18N
        saveLoadGUISettings_CB.addActionListener(this);
        panel.add(saveLoadGUISettings_CB, cc.xy(3, 11));
        
        isChecked = settings.getSaveLoadZoomFactorToMRV();
        saveLoadZoomFactor_CB = new JCheckBox(RESOURCES.getString("Save.saveLoadZoomFactor_CB"), isChecked); // NOI18N
        saveLoadZoomFactor_CB.setEnabled(true);
        panel.add(saveLoadZoomFactor_CB, cc.xy(3, 13));
        saveLoadZoomFactor_CB.setActionCommand("saveLoadZoomFactor");
        saveLoadZoomFactor_CB.addActionListener(this);

        JLabel recentEntriesLabel = compFactory.createTitle(RESOURCES.getString("Save.recentEntries_Label")); // NOI18N
        panel.add(recentEntriesLabel, cc.xy(1, 15));
        recentFileEntriesSpinner = new JSpinner();
        // View and sketch panels keep separate recent file list sizes, and the spinner edits the
        // one matching the panel's type, limited to 1 to 50 in steps of 1. SpinnerNumberModel
        // throws IllegalArgumentException if the stored size lies outside that range.
        if (this.molPanel instanceof ViewPanel) {
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(settings.getViewRecentFileListSize(),
                                                                                        1, 50, 1));
        } else {
            recentFileEntriesSpinner.setModel(new SpinnerNumberModel(settings.getSketchRecentFileListSize(),
                                                                                        1, 50, 1));
        }
        panel.add(recentFileEntriesSpinner, cc.xy(5, 15));
        
        // ImageImportService URL options
        JLabel imageImportServiceURLLabel = compFactory.createTitle(RESOURCES.getString("Save.imageImportServiceURL")); // NOI18N
        panel.add(imageImportServiceURLLabel, cc.xy(1, 17));
        imageImportServiceURLTextField = new JTextField();
        if ((settings.getImageImportServiceURL() != null) && (!settings.getImageImportServiceURL().isEmpty())) {
            imageImportServiceURLTextField.setText(settings.getImageImportServiceURL());
        } else {
            imageImportServiceURLTextField.setText("http://"); // NOI18N
        }
        panel.add(imageImportServiceURLTextField, cc.xy(3, 17));
        
        // NameToStructure service URL options
        JLabel nameIOServiceURLLabel = compFactory.createTitle(RESOURCES.getString("Save.nameIOServiceURL")); // NOI18N
        panel.add(nameIOServiceURLLabel, cc.xy(1, 19));
        nameIOServiceURLTextField = new JTextField();
        if ((settings.getNameIOServiceURL() != null) && (!settings.getNameIOServiceURL().isEmpty())) {
            nameIOServiceURLTextField.setText(settings.getNameIOServiceURL());
        } else {
            nameIOServiceURLTextField.setText("http://"); // NOI18N
        }
        panel.add(nameIOServiceURLTextField, cc.xy(3, 19));
        return panel;
    }
    
    /**
     * Two column panels sit side by side: panel1 holds the down-wedge and deletion-style groups,
     * and panel2 the any-bond and coordinate-bond groups. Each sub-panel has its own
     * CellConstraints, and the add methods place components by row number, so these row specs must
     * keep the content rows where those methods expect them.
     */
    private JPanel createBondsPanel() {
        JPanel panel = new JPanel();
        panel.setName("bonds");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        
        JPanel panel1 = new JPanel();
        panel1.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.DEFAULT_COLSPEC, FormFactory.UNRELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC, FormFactory.UNRELATED_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT,1.0)}, new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.GLUE_ROWSPEC, 
                FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.GLUE_ROWSPEC, FormFactory.DEFAULT_ROWSPEC }));

        JPanel panel2 = new JPanel();
        panel2.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.DEFAULT_COLSPEC, FormFactory.UNRELATED_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC, FormFactory.UNRELATED_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT,1.0)}, new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC, 
                FormFactory.DEFAULT_ROWSPEC, FormFactory.GLUE_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.GLUE_ROWSPEC, 
                FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.NARROW_LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.GLUE_ROWSPEC, FormFactory.DEFAULT_ROWSPEC }));

        CellConstraints cc0 = new CellConstraints();
        CellConstraints cc1 = new CellConstraints();
        //--------- down/up wedge
        addBondsDownWedgeComponents(panel1, cc0);
        //--------- anybond
        addBondsAnyBondComponents(panel2, cc1);
        //--------- Bond Deletion Style
        addBondDeletionStylePanel(panel1, cc0);
        //--------- multicenter/coordinate
        addBondsCoordinateStyleComponents(panel2, cc1);
        
        // In the outer layout, both columns keep their default width without growing, and the
        // single row is top-aligned so the two column panels line up at the top.
        panel.setLayout(new FormLayout(new ColumnSpec[] { new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 0), FormFactory.UNRELATED_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.DEFAULT, Sizes.DEFAULT,0) }, new RowSpec[] { new RowSpec(RowSpec.TOP, Sizes.DEFAULT, 1.0) }));
        
        CellConstraints cc = new CellConstraints();
        panel.add(panel1, cc.xy(1, 1));
        panel.add(panel2, cc.xy(3, 1));
        
        return panel;
    }
    
    private void addBondDeletionStylePanel(JPanel panel, CellConstraints cc) {
        final JComponent title = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("bondDeletionStyleTitle"));
        panel.add(title, cc.xy(1, 11));
        
        String dsc = RESOURCES.getString("bondDeletionStyleDesc");
        // The description text area is read-only and takes its title colour and background from
        // UIManager, so it reads like a label; the four bond descriptions share this styling.
        final JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xy(1, 13));
        // A button starts selected only when the stored style equals its string. If neither
        // matches, none is selected, and showDialog writes withoutAtom because it tests only the
        // withAtom button.
        String s = molPanel.getUserSettings().getTerminalBondDeletionStyle();
        withAtomTerminalBondDeletionStyleRB =
                new JRadioButton(RESOURCES.getString("withAtomTerminalBondDeletionStyle"),s.equals("withAtom"));
        panel.add(withAtomTerminalBondDeletionStyleRB, cc.xy(1, 15));
        withoutAtomTerminalBondDeletionStyleRB =
                new JRadioButton(RESOURCES.getString("withoutAtomTerminalBondDeletionStyle"),s.equals("withoutAtom"));
        panel.add(withoutAtomTerminalBondDeletionStyleRB, cc.xy(1, 17));
        
        ButtonGroup group = new ButtonGroup();
        group.add(withAtomTerminalBondDeletionStyleRB);
        group.add(withoutAtomTerminalBondDeletionStyleRB);
    }
        
    private void addBondsDownWedgeComponents(JPanel panel, CellConstraints cc) {
        UserSettings settings = molPanel.getUserSettings();
        final JComponent title = DefaultComponentFactory.getInstance()
            .createTitle(RESOURCES.getString("downWedgeTitle"));
        panel.add(title, cc.xy(1, 1));
        String dsc = RESOURCES.getString("downWedgeDesc");
        final JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9)); 
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xy(1, 3));
        // The first button is checked for the first style string and the second for the other.
        // showDialog writes the first button's string only when that button is selected and
        // otherwise the second's, so an unknown stored value becomes the second style on OK.
        String s = settings.getDownWedge();
        bondsDownWedgeMDLRB = new JRadioButton(RESOURCES.getString("downWedgeMDL"), s.equals("mdl"));
        panel.add(bondsDownWedgeMDLRB, cc.xy(1, 5));
        bondsDownWedgeDaylightRB = new JRadioButton(RESOURCES.getString("downWedgeDaylight"), s.equals("daylight"));
        panel.add(bondsDownWedgeDaylightRB, cc.xy(1, 7));
        ButtonGroup group = new ButtonGroup();
        group.add(bondsDownWedgeMDLRB);
        group.add(bondsDownWedgeDaylightRB);
    }
    
    private JPanel addBondsAnyBondComponents(JPanel panel, CellConstraints cc) {
        ResourceBundle rc = RESOURCES;
        UserSettings settings = molPanel.getUserSettings();
        JComponent title1 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("anyBondTitle"));
        panel.add(title1, cc.xywh(1, 1, 3, 1));
        
        String dsc = rc.getString("anyBondDesc");
        final JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xywh(1,3,5,1));
        JComponent title2 = DefaultComponentFactory.getInstance()
                .createTitle(rc.getString("InSketcher"));
        panel.add(title2, cc.xy(1, 5));
        // Buttons follow ANYBOND_STYLES order, each checked when its style equals the stored one.
        // labels has three entries, so ANYBOND_STYLES may have at most three. Rows are 7 + 2 * i,
        // giving 7, 9 and 11 for three styles, which match panel2's content rows.
        bondsSketchAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
        String sketchAnyBond = settings.getSketchAnyBond();
        ButtonGroup group1 = new ButtonGroup();
        String[] labels = {
            rc.getString("anyBondAuto"),
            rc.getString("anyBondDashed"),
            rc.getString("anyBondSolid")
        };
        for(int i = 0; i < ANYBOND_STYLES.length; i++) {
            bondsSketchAnyBondRB[i] = new JRadioButton(labels[i], sketchAnyBond.equals(ANYBOND_STYLES[i]));
            group1.add(bondsSketchAnyBondRB[i]);
            panel.add(bondsSketchAnyBondRB[i], cc.xy(1, 7+2*i));
        }
        JComponent title3 = DefaultComponentFactory.getInstance()
                .createTitle(rc.getString("InViewer"));
        panel.add(title3, cc.xy(3, 5));
        // The viewer column repeats the layout in column 3 with its own button group, so the
        // sketcher and viewer choices are independent.
        String viewAnyBond = settings.getViewAnyBond();
        bondsViewAnyBondRB = new JRadioButton[ANYBOND_STYLES.length];
        ButtonGroup group2 = new ButtonGroup();
        for(int i = 0; i < ANYBOND_STYLES.length; i++) {
            bondsViewAnyBondRB[i] = new JRadioButton(labels[i], viewAnyBond.equals(ANYBOND_STYLES[i]));
            group2.add(bondsViewAnyBondRB[i]);
            panel.add(bondsViewAnyBondRB[i], cc.xy(3, 7+2*i));
        }
        return panel;
    }
    
    private void addBondsCoordinateStyleComponents(JPanel panel, CellConstraints cc) {
        UserSettings settings = molPanel.getUserSettings();
        JComponent title1 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("coordinateBondStyleTitle"));
        panel.add(title1, cc.xywh(1, 13, 3, 1));
        
        String dsc = RESOURCES.getString("coordinateBondStyleDesc");
        final JTextArea textArea = new JTextArea(dsc);
        textArea.setEditable(false );
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 9)); 
        textArea.setForeground(UIManager.getColor("TitledBorder.titleColor"));
        textArea.setBackground(UIManager.getColor("Panel.background"));
        panel.add(textArea, cc.xywh(1, 15, 5, 1));
        JComponent title2 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("coordinateBondSingleTitle"));
        panel.add(title2, cc.xy(1, 17));
        // Single coordinate bonds choose arrow or solid, and bonds at a multicenter choose hashed
        // or solid, each in its own group. On apply only the solid buttons are tested, so with
        // nothing selected the styles become arrow and hashed.
        String s = settings.getCoordinateBondStyle();
        bondsCoordArrowRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleArrow"), s.equals("arrow"));
        panel.add(bondsCoordArrowRB, cc.xy(1, 19));
        bondsCoordSolidRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleSolid"), s.equals("solid"));
        panel.add(bondsCoordSolidRB, cc.xy(1, 21));
        ButtonGroup group0 = new ButtonGroup();
        group0.add(bondsCoordArrowRB);
        group0.add(bondsCoordSolidRB);
        JComponent title3 = DefaultComponentFactory.getInstance()
                .createTitle(RESOURCES.getString("coordinateBondMulticenterTitle"));
        panel.add(title3, cc.xy(3, 17));
        s = settings.getCoordinateBondStyleAtMulticenter();
        bondsCoordMulticentHashedRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleHashed"), s.equals("hashed"));
        panel.add(bondsCoordMulticentHashedRB, cc.xy(3, 19));
        bondsCoordMulticentSolidRB = new JRadioButton(RESOURCES.getString("coordinateBondStyleSolid"), s.equals("solid"));
        panel.add(bondsCoordMulticentSolidRB, cc.xy(3, 21));
        ButtonGroup group1 = new ButtonGroup();
        group1.add(bondsCoordMulticentHashedRB);
        group1.add(bondsCoordMulticentSolidRB);
    }
    
    private JPanel createStructurePanel() {
        DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
        CellConstraints cc = new CellConstraints();
        JPanel panel = new JPanel();
        panel.setName("structure");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        
        // Titles go in column 1 and options in the growing column 3. Rows 1 to 5 hold sketch
        // options, row 7 the view option, rows 9 to 13 the carbon label group and rows 15 to 19
        // the ligand order group added by the two helper methods.
        panel.setLayout(new FormLayout(new ColumnSpec[] {new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 0), FormFactory.UNRELATED_GAP_COLSPEC,
                new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0)}, new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.UNRELATED_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC}));
        
        final UserSettings settings = molPanel.getUserSettings();

        final JLabel sketchTitle = compFactory.createTitle(RESOURCES.getString("MarvinSketch"));
        panel.add(sketchTitle, cc.xy(1, 1));
    
        sketchValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrors"), settings.isValenceErrorVisible());
        panel.add(sketchValenceErrCB, cc.xy(3, 1));

        lonePairAutoCalcCB = new JCheckBox(RESOURCES.getString("LonePairsAutoCalc"), settings.isLonePairAutoCalc());
        panel.add(lonePairAutoCalcCB, cc.xy(3, 3));

        validateSgroupsAtCreationCB = new JCheckBox(RESOURCES.getString("validateSgroupsAtCreation"), settings.isvalidateSgroupsAtCreation());
        panel.add(validateSgroupsAtCreationCB, cc.xy(3, 5));

        final JLabel viewTitle = compFactory.createTitle(RESOURCES.getString("MarvinView"));
        panel.add(viewTitle, cc.xy(1, 7));
        
        viewValenceErrCB = new JCheckBox(RESOURCES.getString("ValenceErrorsView"), settings.isValenceErrorVisibleInView());
        panel.add(viewValenceErrCB, cc.xy(3, 7));

        addCarbonLabelSettings(panel, cc);
        addLigandOrderLabelSettings(panel, cc);

        return panel;
    }
    
    private CheckerConfigurationPanel getCheckersPanel() {
        // Created and loaded from the settings only on the first call for this Preferences object,
        // so later dialogs reuse the same panel with whatever state it was last left in. Its
        // accept action is the shared ok action. A missing enabling property counts as enabled;
        // only the text false, in any case, disables it.
        if(checkerConfigurationPanel == null) {
            checkerConfigurationPanel = CheckerConfigurationPanelFactory.createDefaultCheckerConfigPanel(null);
            checkerConfigurationPanel.loadCheckerConfiguration(molPanel.getUserSettings());
            checkerConfigurationPanel.setName("checkers");
            checkerConfigurationPanel.setPreferredSize(new Dimension(100,100));
            checkerConfigurationPanel.setAcceptAction(okAction);
        }
        // check if UserSettings checker enabled property is changed
        // this method creates the CheckerConfigurationPanel only once, so we need to check if it is changed
        checkerConfigurationPanel.setPanelEnabled(!"false".equalsIgnoreCase(
                                                  molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled")));
        return checkerConfigurationPanel;
    }
    
    private ServicePreferencesPanel getServiceConfigurationPanel(){
        // Built once from the panel's service descriptor reader and writer and the configuration
        // stream derived from the settings. The settings object is attached to the editor panel as
        // a client property named UserSettings, which showDialog sets to null after OK. Editing is
        // allowed only while the configuration path system property is unset, and this is checked
        // again on every call.
        if (serviceConfigurationPanel == null) {            
            serviceConfigurationPanel = new ServicePreferencesPanel(
                    molPanel.getServiceDescriptorReader(),
                    molPanel.getServiceDescriptorWriter(),
                    ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream(molPanel.getUserSettings()));
            serviceConfigurationPanel.getEditorPanel().putClientProperty("UserSettings", molPanel.getUserSettings());
            serviceConfigurationPanel.setName("services");
            serviceConfigurationPanel.setPreferredSize(new Dimension(100,100));
        }
        serviceConfigurationPanel.setEditable(
                System.getProperty("beldetia.marvin.services.ServiceConfigurationPath") == null);
        return serviceConfigurationPanel;
    }

    private JPanel createOLEServerPanel() {
        ResourceBundle rc = RESOURCES;
        CellConstraints cc = new CellConstraints();
        JPanel panel = new JPanel();
        panel.setName("oleserver");
        panel.setBorder(Borders.TABBED_DIALOG_BORDER);
        panel.setLayout(new FormLayout(new ColumnSpec[] {new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1.0),
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                FormFactory.DEFAULT_COLSPEC
                }, new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
                FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC}));

        // Each of the three options is read from its own numeric value under the settings key in
        // HKEY_CURRENT_USER: any nonzero value checks the box, and a missing key leaves it
        // unchecked. Here the key is opened with false as the third argument, while showDialog
        // passes true before writing.
        oleEditNeedConfirmation = new JCheckBox(rc.getString("OLEEditNeedConfirmation"));
        oleEditNeedConfirmation.setToolTipText(rc.getString("OLEEditNeedConfirmationHelp"));
        
        RegistryUtil util = Jacob.getInstance().getRegistryUtil();
        boolean registryval = false;
        if (util.isExistingKey(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY)) {
            util.open(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY, false);
            registryval = (util.getLongValue(OLE_NEED_CONFIRMATION_REGVALNAME) != 0);
            util.close();
        }
        // Disabled when Environment reports an untrusted environment; showDialog still writes the
        // box's current state, which is then the value read here.
        oleEditNeedConfirmation.setEnabled(!Environment.UNTRUSTED);
        oleEditNeedConfirmation.setSelected(registryval);
        
        oleStandaloneModeOn = new JCheckBox(rc.getString("OLEStandaloneMode"));
        oleStandaloneModeOn.setToolTipText(rc.getString("OLEStandaloneModeHelp"));
        
        registryval = false;
        if (util.isExistingKey(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY)) {
            util.open(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY, false);
            registryval = (util.getLongValue(OLE_STANDALONE_MODE_REGVALNAME) != 0);
            util.close();
        }
        // Standalone mode also writes keys under HKEY_CLASSES_ROOT, so the box is enabled only
        // when that root is accessible. showDialog applies it under the same test.
        oleStandaloneModeOn.setEnabled(util.isHKCRAccessible());
        oleStandaloneModeOn.setSelected(registryval);
        
        oleMaximization = new JCheckBox(rc.getString("OLEIsMaximized"));
        
        registryval = false;
        if (util.isExistingKey(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY)) {
            util.open(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY, false);
            registryval = (util.getLongValue(OLE_MAXIMIZATION_KEY) != 0);
            util.close();
        }
        oleMaximization.setSelected(registryval);
        
        // Rows 1 and 3 stay empty; the three boxes use rows 5, 7 and 9 of the first column.
        panel.add(oleEditNeedConfirmation,cc.xy(1,5));
        panel.add(oleStandaloneModeOn,cc.xy(1,7));
        panel.add(oleMaximization,cc.xy(1,9));
        
        return panel;
    }
    
    @Override
    public void actionPerformed(ActionEvent ev) {
        // Events from the four Action objects are dispatched by command in the first branch;
        // events from combos, check boxes, radio buttons and the browse button go to the second.
        Object t = ev.getSource();
        if(t instanceof Action) {
            String cmd = ev.getActionCommand();
            if(cmd.equals("ok")) {
                // Ignored while badvalue is set, which leaves the dialog open. Otherwise only the
                // default save format is stored here; hiding the dialog returns control to
                // showDialog, which applies every other control because canceled is now false.
                if(!badvalue) {
                    if(mff != null) {
                        int x = defaultSaveFormatCombo.getSelectedIndex();
                        // mff and the combo share their order, so the selected index maps straight
                        // to a format id; the setting is written only when it differs.
                        String newformat = mff[x].getFormat();
                        if(!newformat.equals(molPanel.getUserSettings().getDefaultSaveFormat())) {
                            molPanel.getUserSettings().setDefaultSaveFormat(newformat);
                        }
                    }
                    dialog.setVisible(false);
                    canceled = false;
                }
            } else if(cmd.equals("cancel")) {
                // Hides the dialog without touching canceled, so showDialog restores the look and
                // feel and applies nothing.
                dialog.setVisible(false);
            } else if(cmd.equals("restoreDefaults")) {
                // Only the visible tab is reset, chosen by the name its builder set. A tab without
                // a name, or the OLE tab, matches no branch, and nothing changes. Resetting
                // changes only the controls; the values reach the settings only when OK is
                // pressed.
                Component tab = tabbedPane.getSelectedComponent();
                String s = (tab != null) ? tab.getName() : "";
                if (s == null) { s = ""; }
                if (s.equals("bonds")) {
                    // Selects the first button of each group: the first down-wedge style, the
                    // first any-bond style in both columns, deletion with atom, hashed at
                    // multicenters and arrow for single coordinate bonds.
                    bondsDownWedgeMDLRB.setSelected(true);
                    bondsDownWedgeDaylightRB.setSelected(false);
                    bondsSketchAnyBondRB[0].setSelected(true);
                    bondsViewAnyBondRB[0].setSelected(true);
                    withAtomTerminalBondDeletionStyleRB.setSelected(true);
                    withoutAtomTerminalBondDeletionStyleRB.setSelected(false);
                    bondsCoordMulticentHashedRB.setSelected(true);
                    bondsCoordMulticentSolidRB.setSelected(false);
                    bondsCoordArrowRB.setSelected(true);
                    bondsCoordSolidRB.setSelected(false);
                } else if (s.equals("display")){
                    // The skin is reset only when skins are enabled; selecting the default name
                    // also fires appearanceSkin through the combo listener.
                    if (Environment.isSkinEnabled()) {
                        appearanceSkinCombo.setSelectedItem(DEFAULT_LOOKANDFEEL.getName());
                        setLookAndFeelForDialog();
                    }
                    atomFontPanel.setSelectedFontFamily(MolPainterCommon.DEFAULT_BASE_FONT.getFamily());
                    atomFontPanel.setSelectedSize(12);
                    // Each numeric default is written to both the backing value and the text,
                    // because showDialog applies the backing values and setText does not trigger
                    // focusLost.
                    bondSpacingVal = 0.18;
                    bondSpacingTF.setText(String.valueOf(bondSpacingVal));
                    wireThicknessVal = 0.064;
                    wireThicknessTF.setText(String.valueOf(wireThicknessVal));
                    threedimStickwVal = 0.1;
                    threedimStickwTF.setText(String.valueOf(threedimStickwVal));
                    threedimRadiusVal = 0.5;
                    threedimRadiusTF.setText(String.valueOf(threedimRadiusVal));
                    // The check boxes and the fog slider take their defaults from the settings'
                    // default properties. Boolean.parseBoolean treats anything but true, in any
                    // case, including null, as false, while Integer.parseInt throws on a missing
                    // or non-numeric fogFactor.
                    sketchBondDraggedAlongCB.setSelected(
                            Boolean.parseBoolean(molPanel.getUserSettings().getDefaultProperty("bondDraggedAlong")));
                    lonePairsAsLineCB.setSelected(Boolean.parseBoolean(molPanel.getUserSettings().getDefaultProperty("lonePairsAsLine")));
                    chargeWithCircleCB.setSelected(Boolean.parseBoolean(molPanel.getUserSettings().getDefaultProperty("chargeWithCircle")));
                    chargeFontPanel.setSelectedFontFamily(MolPainterCommon.DEFAULT_BASE_FONT.getFamily());
                    chargeFontPanel.setSelectedSize(12);
                    fogSlider.setValue(Integer.parseInt(molPanel.getUserSettings().getDefaultProperty("fogFactor")));
                } else if (s.equals("save")) {
                    // The format goes back to the currently stored default save format, not to a
                    // fixed one, so this only undoes unsaved combo changes; if no filter matches,
                    // the combo keeps its selection.
                    String deffmt = molPanel.getUserSettings().getDefaultSaveFormat();
                    for (int i = 0; i < mff.length; i++) {
                        if (mff[i].getFormat().equals(deffmt)) {
                            defaultSaveFormatCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                    // Recent entries go back to 15 and both URLs to empty text; on OK, empty text
                    // is stored as an empty URL.
                    recentFileEntriesSpinner.setValue(15);
                    imageImportServiceURLTextField.setText("");
                    nameIOServiceURLTextField.setText("");
                    // Skips the first group element and selects the second, which is the
                    // last-location button given the order in which the group was filled.
                    Enumeration<AbstractButton> locbuttons = locationRBGroup.getElements();
                    locbuttons.nextElement();
                    locbuttons.nextElement().setSelected(true); // second radio button
                    saveLoadGUISettings_CB.setSelected(false);
                    saveLoadZoomFactor_CB.setSelected(false);                    
                } else if (s.equals("structure")) {
                    // The three constants supply the valence error and Sgroup validation defaults.
                    // The remaining values come from default properties chosen by panel type, view
                    // or sketch. Unlike at load time, an unmatched ligand order value here selects
                    // the with-definition button.
                    sketchValenceErrCB.setSelected(DEFAULT_SKETCH_VALENCEERR);
                    viewValenceErrCB.setSelected(DEFAULT_VIEW_VALENCEERR);
                    validateSgroupsAtCreationCB.setSelected(DEFAULT_VALIDATE_SGROUPS_ON_CREATION);
                    lonePairAutoCalcCB.setSelected(Boolean.parseBoolean(
                            molPanel.getUserSettings().getDefaultProperty("lonePairsAutoCalc")));
                    String cv = "";
                    if (molPanel instanceof ViewPanel) {
                        cv = molPanel.getUserSettings().getDefaultProperty("viewCarbonVisibility");                        
                    } else {
                        cv = molPanel.getUserSettings().getDefaultProperty("sketchCarbonVisibility");
                    }
                    if (cv.equals("on")) {
                        carbonAlwaysRB.setSelected(true);
                    } else if (cv.equals("off")) {
                        carbonNeverRB.setSelected(true);
                    } else {
                        carbonVisibleRB.setSelected(true);
                    }
                    String lo;
                    if (molPanel instanceof ViewPanel) {
                        lo = molPanel.getUserSettings().getDefaultProperty("viewLigandOrderVisibility");
                    } else {
                        lo = molPanel.getUserSettings().getDefaultProperty("sketchLigandOrderVisibility");
                    }
                    if (lo.equals("on")) {
                        ligandOrderAlwaysRB.setSelected(true);
                    } else if (lo.equals("off")) {
                        ligandOrderNeverRB.setSelected(true);
                    } else {
                        ligandOrderWithDefinitionRB.setSelected(true);
                    }
                } else if (s.equals("checkers")) {
                    // Nothing is reset when the settings property disables the checker panel. In
                    // an applet with a non-empty checkerConfigURL parameter, the configuration is
                    // read from that URL and the URL is recorded on the panel; if opening or
                    // reading throws IOException, the bundled default.xml resource is read
                    // instead, with an empty URL. In all other cases the bundled default is used
                    // directly.
                    if (!"false".equalsIgnoreCase(
                         molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))) {
                        if (Environment.APPLET && molPanel.getParameter("checkerConfigURL") != null &&
                            !"".equals(molPanel.getParameter("checkerConfigURL"))) {
                            // in case of applet, try to read config from the checkerConfigURL first
                            InputStream stream = null;
                            try {
                                stream = new URL(molPanel.getParameter("checkerConfigURL")).openStream();
                                getCheckersPanel().setCheckerConfigurationURL(molPanel.getParameter("checkerConfigURL"));
                                getCheckersPanel().readCheckers(stream);
                            } catch (IOException e) {
                                // if it is not possible to read, read the default config
                                getCheckersPanel().setCheckerConfigurationURL("");
                                getCheckersPanel().readCheckers(getClass().getResourceAsStream(
                                        "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml"));
                            } finally {
                                // The URL stream is closed whether or not reading succeeded; a
                                // failure while closing is ignored.
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException ex) {
                                    }
                                }
                            }
                        } else {
                            getCheckersPanel().setCheckerConfigurationURL("");
                            getCheckersPanel().readCheckers(getClass().getResourceAsStream(
                                    "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml"));
                        }
                    }
                } else if(s.equals("services")) {
                    // With a reader, the panel's configuration URL is set to the system property
                    // path when that property is set, and to empty text otherwise; without a
                    // reader, the panel is just cleared.
                    ServiceDescriptorReader reader = molPanel.getServiceDescriptorReader();
                    if(reader != null) {
                        if (System.getProperty("beldetia.marvin.services.ServiceConfigurationPath") != null) {
                            getServiceConfigurationPanel().setServiceConfigurationURL(
                                    System.getProperty("beldetia.marvin.services.ServiceConfigurationPath"));
                        } else {
                            getServiceConfigurationPanel().setServiceConfigurationURL("");
                        }
                    } else {
                        getServiceConfigurationPanel().clear();
                    }
                }
            }
        } else {
            String cmd = ev.getActionCommand();
            // Only re-packs the dialog through setLookAndFeelForDialog; the chosen skin is applied
            // to the panel in showDialog after OK.
            if(cmd.equals("appearanceSkin")) {
                if (Environment.isSkinEnabled()) {
                    setLookAndFeelForDialog();
                }           
            } else if (cmd.equals("sketchBondDraggedAlong")) {
                boolean s = ((JCheckBox)(t)).isSelected();
                setSketchBondDraggedAlong(s);
            } else if(cmd.equals("saveLoadGUISettings")) {                
                // Applied to the panel at once, so cancelling the dialog does not undo it; the
                // zoom factor option below works the same way through the settings.
                molPanel.setSaveGlobalGUIProperties(((JCheckBox)(t)).isSelected());
            } else if(cmd.equals("saveLoadZoomFactor")) {
                UserSettings settings = molPanel.getUserSettings();
                if (settings != null) {
                    settings.setSaveLoadZoomFactorToMRV(((JCheckBox)(t)).isSelected());
                }
            } else if(cmd.equals("copyHelp")) {
                molPanel.showPage("help/datatransfer.html");
            } else if (cmd.equals("saveStartupLocation") || cmd.equals("saveLastLocation")) { // NOI18N
                locationTextField.setEditable(false);
                locationTextField.setEnabled(false);
                locationTextField.setText(""); // NOI18N
                saveBrowseButton.setEnabled(false);
            } else if (cmd.equals("saveCustomLocation")) { // NOI18N
                // Unlocks the path field and refills it from the stored working directory, which
                // the browse button may have just changed.
                UserSettings settings = molPanel.getUserSettings();
                locationTextField.setEditable(true);
                locationTextField.setEnabled(true);
                if (settings != null && settings.getLoadWorkingDir() != null) {
                    locationTextField.setText(settings.getLoadWorkingDir().getAbsolutePath());
                } else {
                    locationTextField.setText(""); // NOI18N
                }
                saveBrowseButton.setEnabled(true);
            } else if (cmd.equals("saveBrowseButton")) { // NOI18N
                // Opens a directory-only chooser on the stored working directory. On approval, the
                // path is shown in the field and also stored in the settings at once, before OK.
                // Cancelling the chooser changes nothing.
                UserSettings settings = molPanel.getUserSettings();
                if (settings != null) {
                    JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setCurrentDirectory(settings.getLoadWorkingDir());
                    int fcRetVal = fc.showDialog(dialog, RESOURCES.getString("Save.fileChooserOkButtonText")); //NOI18N
                    if (fcRetVal == JFileChooser.APPROVE_OPTION) {
                        locationTextField.setText(fc.getSelectedFile().getAbsolutePath()); // NOI18N
                        settings.setLoadWorkingDir(fc.getSelectedFile().getAbsolutePath()); // NOI18N
                    }
                }
            } else if (cmd.equals("marvinViewLayout")) {
                // The layout index is stored at once; the view table is updated from the combo
                // only in showDialog.
                molPanel.getUserSettings().setViewLayout(((JComboBox)(t)).getSelectedIndex());
            }                     
            // Any non-Action event clears badvalue. focusLost has already put the last accepted
            // value back into the rejected field, so OK may proceed.
            badvalue = false;
        }
    }
    
    /**
     * canceled is set before showing, and only the ok action clears it. setVisible on this modal
     * dialog blocks until the dialog is hidden, so everything after it runs once the user has
     * closed the dialog.
     */
    private void showDialog() {
        canceled = true;
        String prevSkin = null;
        String skin = null;
        if(Environment.isSkinEnabled()) {
            // The active look and feel name is recorded so it can be restored after the dialog
            // closes, whatever skin the combo showed.
            prevSkin = UIManager.getLookAndFeel().getName();
        }
        dialog.setVisible(true);
        
        if (Environment.isSkinEnabled()) {
            // Restores the look and feel recorded before opening, found by name in skinClassNames;
            // setLookAndFeel does nothing when that class is already active.
            skin = (String)appearanceSkinCombo.getSelectedItem();
            String cl = skinClassNames.get(prevSkin);
            if (cl != null) {
                setLookAndFeel(cl);
            }
        }
        
        if(!canceled) {
            if (Environment.isSkinEnabled()) {
                // Example: with skin A active before opening and B chosen, B's class is compared
                // with A's, which is active again after the restore above, so the panel is told to
                // switch to B; choosing A again calls nothing.
                String skincl = skinClassNames.get(skin);
                if ((skincl != null) && (!skincl.equals(UIManager.getLookAndFeel().getClass().getName()))) {
                    molPanel.setSkin(skincl);
                }
            }
            
            // From here each control is copied to the panel or its settings, and each radio group
            // is turned back into the strings the tab builders compared against.
            molPanel.setDownWedge(bondsDownWedgeMDLRB.isSelected() ?
                                  "mdl" : "daylight");
            // Stops at the first selected button, so with no selection the panel keeps its
            // previous style. After both styles are stored, the panel's any-bond is reset to its
            // default.
            for(int i = 0; i < bondsSketchAnyBondRB.length; i++) {
                if(bondsSketchAnyBondRB[i].isSelected()) {
                    molPanel.setSketchAnyBond(ANYBOND_STYLES[i]);
                    break;
                }
            }
            for(int i = 0; i < bondsViewAnyBondRB.length; i++) {
                if(bondsViewAnyBondRB[i].isSelected()) {
                    molPanel.setViewAnyBond(ANYBOND_STYLES[i]);
                    break;
                }
            }
            molPanel.setAnyBond(molPanel.getDefaultAnyBond());
            
            if (withAtomTerminalBondDeletionStyleRB.isSelected()) {
                molPanel.getUserSettings().setTerminalBondDeletionStyle("withAtom");
            } else {
                molPanel.getUserSettings().setTerminalBondDeletionStyle("withoutAtom");
            }
            
            molPanel.setCoordinateBondStyle(bondsCoordSolidRB.isSelected() ? "solid" : "arrow");
            
            molPanel.setCoordinateBondStyleAtMulticenter(bondsCoordMulticentSolidRB.isSelected() ? 
                    "solid" : "hashed");
            // Example: a selected size of 15 gives 0.4 * 15 / 12 = 0.5. The font itself is always
            // created plain at 12 points; only the family comes from the font panel.
            molPanel.setAtomFont(new Font(atomFontPanel.getSelectedFontFamily(), Font.PLAIN, 12));
            molPanel.setAtomsize(0.4 * atomFontPanel.getSelectedSize() / 12.0);
            String cv = carbonAlwaysRB.isSelected() ? "on" :
                            carbonNeverRB.isSelected() ? "off" : "inChain";

            // off is the fallback when no ligand order button is selected.
            String ligandSettings = "off";
            if (ligandOrderAlwaysRB.isSelected()) {
                ligandSettings = "on";
            } else if (ligandOrderNeverRB.isSelected()) {
                ligandSettings = "off";
            } else if (ligandOrderWithDefinitionRB.isSelected()) {
                ligandSettings = "showOnlyWithDefinition";
            }
            
            UserSettings settings = molPanel.getUserSettings();
            molPanel.setLigandOrderVisibility(ligandSettings);
            molPanel.setCarbonVisibility(cv);
            // The four numeric values come from the backing fields that focusLost maintains, not
            // from the text fields.
            molPanel.setBondSpacing(bondSpacingVal);
            molPanel.setWireThickness(wireThicknessVal);
            molPanel.setStickThickness(threedimStickwVal);
            molPanel.setBallRadius(threedimRadiusVal);
            molPanel.setValenceErrorVisible(sketchValenceErrCB.isSelected());
            settings.setvalidateSgroupsAtCreation(validateSgroupsAtCreationCB.isSelected());
            molPanel.setValenceErrorVisibleInView(viewValenceErrCB.isSelected());
            molPanel.setLonePairsAutoCalc(lonePairAutoCalcCB.isSelected());

            molPanel.setBondDraggedAlong(sketchBondDraggedAlongCB.isSelected());
            molPanel.setDisplayLonePairsAsLine(lonePairsAsLineCB.isSelected());
            molPanel.setDisplayChargeWithCircle(chargeWithCircleCB.isSelected());
            molPanel.setCircledChargeFont(new Font(chargeFontPanel.getSelectedFontFamily(), Font.PLAIN, 12));
            molPanel.setCircledChargeSize(0.4 * chargeFontPanel.getSelectedSize() / 12.0);
            molPanel.setFogFactor(fogSlider.getValue());
            
            // Stores the selected location button's action command as the setting; only the custom
            // location keeps the typed path as working directory, and the others store empty text.
            settings.setLoadSaveLocation(locationRBGroup.getSelection().getActionCommand());

            if ("saveCustomLocation".equals(locationRBGroup.getSelection().getActionCommand())) {
                settings.setLoadWorkingDir(locationTextField.getText());
            } else {
                settings.setLoadWorkingDir(""); // NOI18N
            }

            // For a view panel, the recent list size, the menu and the table layout are updated,
            // and the table refresh is queued with invokeLater so it runs after the current event
            // has been handled. Sketch panels only store their own recent list size.
            if (molPanel instanceof ViewPanel) {
                settings.setViewRecentFileListSize(
                    Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));
                ((ViewPanel)molPanel).updateRecentFileListMenu();
                ((ViewPanel)molPanel).getTableSupport().getTableOptions().setViewHandlerType(
                        marvinViewLayoutCombo.getSelectedIndex());
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run() {
                        ((ViewPanel)molPanel).getTableSupport().enqueueUpdate();
                    }
                });
            } else {
                settings.setSketchRecentFileListSize(
                    Integer.parseInt(recentFileEntriesSpinner.getValue().toString()));                
            }

            if (!imageImportServiceURLTextField.getText().trim().equals("http://")) { // NOI18N
                settings.setImageImportServiceURL(imageImportServiceURLTextField.getText().trim());
            } else {
                settings.setImageImportServiceURL(""); // NOI18N
            }
            
            if (!nameIOServiceURLTextField.getText().trim().equals("http://")) { // NOI18N
                settings.setNameIOServiceURL(nameIOServiceURLTextField.getText().trim());
            } else {
                settings.setNameIOServiceURL(""); // NOI18N
            }
            
            // Checker settings are saved and the container refreshed only when the settings
            // property does not disable the checker panel, the same test used when building and
            // resetting it.
            if (!"false".equalsIgnoreCase(molPanel.getUserSettings().getProperty("CheckerConfigurationPanelEnabled"))) {
                getCheckersPanel().saveCheckerConfiguration(molPanel.getUserSettings());
                if (checkerContainer != null) {
                    checkerContainer.updateCheckers();
                }
            }
            // Service settings are written only when the system property does not force a
            // configuration path, and only with a writer. The UserSettings save sits inside this
            // block, so it also depends on both conditions, and it is skipped when getApplet
            // returns a value.
            if (System.getProperty("beldetia.marvin.services.ServiceConfigurationPath") == null) {
                // unregister UserSettings from EditorPanel
                getServiceConfigurationPanel().getEditorPanel().putClientProperty("UserSettings", null);
                ServiceDescriptorWriter writer = molPanel.getServiceDescriptorWriter();
                if (writer != null) {
                    String servicesURL = getServiceConfigurationPanel().getServiceConfigurationURL();
                    if (servicesURL == null) {
                        servicesURL = "";
                    }
                    // update the value
                    molPanel.getUserSettings().setServicesConfigURL(servicesURL);
                    // save UserSettings, unless running as an applet
                    if (molPanel.getApplet() == null) {
                        try {
                            molPanel.getUserSettings().save("Marvin parameters");
                        } catch (IOException ex) {
                            System.err.println("Failed to save UserSettings.");
                            ex.printStackTrace();
                        }
                    }
                    // save Service configuration file
                    File file = getServiceConfigurationPanel().getConfigurationFile();
                    if (file != null) {
                        try {
                            if (file.getParentFile() != null) {
                                file.getParentFile().mkdirs();
                            }
                            getServiceConfigurationPanel().saveConfiguration(writer, new FileOutputStream(file));
                        } catch (IOException ex) {
                            JOptionPane.showMessageDialog(molPanel, ex.getMessage(),
                                    "Failed to save Service Configuration file", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                    if (serviceContainer != null) {
                        serviceContainer.updateServices();
                    }
                }
            }
            
            // Same test as in init, so the OLE check boxes exist here. The confirmation and
            // maximization values are written as 1 or 0 under the HKEY_CURRENT_USER settings key
            // whenever that key opens for writing.
            if ((Environment.MSWINDOWS) && (Jacob.getInstance().isSupported()) && (Jacob.getInstance().getOLEDocument().isUsable())) {
                RegistryUtil util = Jacob.getInstance().getRegistryUtil();
                if (util.open(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY, true)) {
                    util.putLongValue(OLE_NEED_CONFIRMATION_REGVALNAME,(oleEditNeedConfirmation.isSelected() ? 1 : 0));
                    util.close();
                }
                
                if (util.open(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY, true)) {
                    util.putLongValue(OLE_MAXIMIZATION_KEY,(oleMaximization.isSelected() ? 1 : 0));
                    util.close();
                }
                
                // Standalone mode is written only when HKEY_CLASSES_ROOT is accessible, matching
                // how its box was enabled. The on and off verb keys are kept exclusive: the chosen
                // one gets the verb string as its default value, named by the empty string, and
                // the other is deleted. The third key is removed in both cases.
                if (util.isHKCRAccessible()) {
                    if (util.open(RegistryUtil.HKEY_CURRENT_USER, OLE_SETTINGS_REGKEY, true)) {
                        util.putLongValue(OLE_STANDALONE_MODE_REGVALNAME,(oleStandaloneModeOn.isSelected() ? 1 : 0));
                        util.close();
                    }

                    if (oleStandaloneModeOn.isSelected()) {
                        if (util.open(RegistryUtil.HKEY_CLASSES_ROOT,OLE_STANDALONE_MODE_ON_KEY, true)) {
                            util.putStringValue("", OLE_STANDALONE_MODE_VERB_VALUE);
                            util.close();
                        }
                        if (util.isExistingKey(RegistryUtil.HKEY_CLASSES_ROOT, OLE_STANDALONE_MODE_OFF_KEY)) {
                            util.deleteKey(RegistryUtil.HKEY_CLASSES_ROOT, OLE_STANDALONE_MODE_OFF_KEY);
                        }
                    } else {
                        if (util.open(RegistryUtil.HKEY_CLASSES_ROOT,OLE_STANDALONE_MODE_OFF_KEY, true)) {
                            util.putStringValue("", OLE_STANDALONE_MODE_VERB_VALUE);
                            util.close();
                        }
                        if (util.isExistingKey(RegistryUtil.HKEY_CLASSES_ROOT, OLE_STANDALONE_MODE_ON_KEY)) {
                            util.deleteKey(RegistryUtil.HKEY_CLASSES_ROOT, OLE_STANDALONE_MODE_ON_KEY);
                        }
                    }
                    if (util.isExistingKey(RegistryUtil.HKEY_CLASSES_ROOT, OLE_STANDALONE_MODE_DISTURBING_KEY)) {
                        util.deleteKey(RegistryUtil.HKEY_CLASSES_ROOT, OLE_STANDALONE_MODE_DISTURBING_KEY);
                    }
                }
                
            }
        }
    }
    
    /**
     * Switches UIManager only when the class differs from the active one; null does nothing. Each
     * failure type is reported on standard error and swallowed, which leaves the previous look and
     * feel in place. Components that already exist are not restyled by this call.
     */
    private static void setLookAndFeel(String cl) {
        if (cl != null) {
            if (!cl.equals(UIManager.getLookAndFeel().getClass().getName())) {
                try {
                    UIManager.setLookAndFeel(cl);
                } catch (UnsupportedLookAndFeelException e) {
                    System.err.println("The Look & Feel depends on special resources or legal agreements that aren't defined for the current platform: " + cl);
                } catch (java.lang.ClassNotFoundException e) {
                    System.err.println("The LookAndFeel class could not be found: " + cl);
                } catch (java.lang.InstantiationException e) {
                    System.err.println("A new instance of the class couldn't be created: " + cl);
                } catch (java.lang.IllegalAccessException e) {
                    System.err.println("The class or initializer isn't accessible: " + cl);
                }
            }
        }       
    }

    /**
     * These three setters set the check boxes' initial state from the settings while the display
     * tab is built.
     */
    private void setSketchBondDraggedAlong(boolean v) {
        sketchBondDraggedAlongCB.setSelected(v);
    }
    
    private void setLonePairsAsLine(boolean displayLonePairsAsLine) {
        lonePairsAsLineCB.setSelected(displayLonePairsAsLine);
    } 

    private void setChargeWithCircle(boolean displayChargeWithCircle) {
        chargeWithCircleCB.setSelected(displayChargeWithCircle);
    } 
    
    /**
     * Re-packs the dialog after a skin selection change or a display reset, so its fixed size
     * follows the components' preferred sizes.
     */
    private void setLookAndFeelForDialog() {
        String s = (String)appearanceSkinCombo.getSelectedItem();
        if (skinClassNames.get(s) != null) {
        }
        dialog.pack();
    }
     
    /**
     * Nothing happens on focus gain; checking takes place only when a numeric field loses focus.
     */
    @Override
    public void focusGained(FocusEvent ev) {
    }

    @Override
    public void focusLost(FocusEvent ev) {
        // badvalue is cleared first, so it reflects only the field that has just lost focus. Text
        // that Double.valueOf cannot parse leaves x at -1, which takes the rejection path along
        // with zero, negatives and NaN.
        Object src = ev.getSource();
        badvalue = false;
        if(src instanceof JTextField) {
            JTextField t = (JTextField)src;
            double x = -1;
            try {
                x = Double.valueOf(t.getText());
            } catch(NumberFormatException ex) {}
            // The check compares by reference against the four numeric fields, the only ones that
            // registered this listener.
            if(t == bondSpacingTF || t == wireThicknessTF ||
                    t == threedimStickwTF || t == threedimRadiusTF) {
                // Accepted values are stored and written back in the canonical form produced by
                // Double: typing 0.20 leaves 0.2 in the field, and 1e-1 becomes 0.1.
                if(x > 0) {
                    if(t == bondSpacingTF) {
                        bondSpacingVal = x;
                        bondSpacingTF.setText(String.valueOf(x));
                    } else if(t == wireThicknessTF) {
                        wireThicknessVal = x;
                        wireThicknessTF.setText(String.valueOf(x));
                    } else if(t == threedimStickwTF) {
                        threedimStickwVal = x;
                        threedimStickwTF.setText(String.valueOf(x));
                    } else if(t == threedimRadiusTF) {
                        threedimRadiusVal = x;
                        threedimRadiusTF.setText(String.valueOf(x));
                    }
                } else {
                    // Rejected input is replaced with the last accepted value, badvalue blocks the
                    // ok action, and an error message is shown with the dialog as parent. Example:
                    // typing -3 into the bond spacing field while it held 0.18 puts 0.18 back.
                    if(t == bondSpacingTF) {
                        x = bondSpacingVal;
                        bondSpacingTF.setText(String.valueOf(x));
                    } else if(t == wireThicknessTF) {
                        x = wireThicknessVal;
                        wireThicknessTF.setText(String.valueOf(x));
                    } else if(t == threedimStickwTF) {
                        x = threedimStickwVal;
                        threedimStickwTF.setText(String.valueOf(x));
                    } else if(t == threedimRadiusTF) {
                        x = threedimRadiusVal;
                        threedimRadiusTF.setText(String.valueOf(x));
                    }
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog,
                            "Positive number expected.",
                            "Invalid value",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
