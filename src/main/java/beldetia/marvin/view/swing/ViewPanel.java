package beldetia.marvin.view.swing;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.IntegerDialog;
import beldetia.marvin.modules.datatransfer.table.comwrapper.CellData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.TableData;
import beldetia.marvin.modules.datatransfer.table.comwrapper.impl.DataTransferComponentFactory;
import beldetia.marvin.modules.print.PrintPreview;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The viewer panel: many molecules, one ViewCanvas each, laid out as a molecule matrix (cells
 * with captions and a scroll bar, placed directly in this panel) or as a spreadsheet (a table
 * with a structure column and one column per data field). The layout is chosen by the table
 * options' view handler type.
 */
public class ViewPanel extends MolPanel {

    private static final long serialVersionUID = 1L;

    /** View handler types: automatic, molecule matrix, spreadsheet. */
    public static final int VIEW_AUTO = 0;
    public static final int VIEW_MATRIX = 1;
    public static final int VIEW_SPREADSHEET = 2;

    private static final int CAPTION_HEIGHT = 18;

    private final List<Molecule> mols = new ArrayList<Molecule>();
    private final List<ViewCanvas> canvases = new ArrayList<ViewCanvas>();
    private final List<JLabel> captions = new ArrayList<JLabel>();
    private final TableSupport tableSupport = new TableSupport();
    private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    private ViewHandler viewHandler = new ViewHandler(VIEW_MATRIX);
    private JTable table;
    private int current = -1;
    private int firstRow = -1;
    /** The number of cells read from the file; cells after them were pasted. */
    private int fileRecords;
    private boolean openPending;

    public ViewPanel() {
        setLayout(null);
        setBackground(Color.WHITE);
        tableSupport.getTableOptions().setViewHandlerType(getUserSettings().getViewLayout());
        scrollBar.addAdjustmentListener(e -> {
            if (viewHandler.type == VIEW_MATRIX && scrollBar.getValue() != firstRow) {
                fillMatrix();
            }
        });
        addMouseWheelListener(e -> {
            if (scrollBar.getParent() == this) {
                scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation());
            }
        });
        updateLayout();
    }

    /**
     * The layout options of the viewer.
     */
    public static class TableOptions {
        private int viewHandlerType = VIEW_AUTO;
        private int columns = 3;
        private int rows = 2;

        /** 0 automatic, 1 molecule matrix, 2 spreadsheet. */
        public int getViewHandlerType() {
            return viewHandlerType;
        }

        public void setViewHandlerType(int type) {
            if (type < VIEW_AUTO || type > VIEW_SPREADSHEET) {
                throw new IllegalArgumentException("view handler type " + type);
            }
            viewHandlerType = type;
        }

        /** Matrix columns. */
        public int getColumns() {
            return columns;
        }

        /** Matrix rows shown at once. */
        public int getRows() {
            return rows;
        }

        public void setMatrixSize(int columns, int rows) {
            this.columns = Math.max(1, columns);
            this.rows = Math.max(1, rows);
        }
    }

    /**
     * Holds the table options and rebuilds the layout after they changed.
     */
    public class TableSupport {
        private final TableOptions options = new TableOptions();
        private boolean queued;

        public TableOptions getTableOptions() {
            return options;
        }

        /** Rebuilds the layout on the event thread, once for any number of calls queued. */
        public void enqueueUpdate() {
            if (queued) {
                return;
            }
            queued = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    queued = false;
                    updateLayout();
                }
            });
        }
    }

    /**
     * The layout in use: a molecule matrix or a spreadsheet.
     */
    public class ViewHandler {
        private final int type;

        ViewHandler(int type) {
            this.type = type;
        }

        /** VIEW_MATRIX or VIEW_SPREADSHEET. */
        public int getType() {
            return type;
        }

        /** "SpreadsheetView" or "MatrixView columns rows". */
        public String getNameAndArgs() {
            TableOptions o = tableSupport.getTableOptions();
            return type == VIEW_SPREADSHEET ? "SpreadsheetView"
                    : "MatrixView " + o.getColumns() + " " + o.getRows();
        }
    }

    public TableSupport getTableSupport() {
        return tableSupport;
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    protected String getProgramName() {
        return "View";
    }

    protected String getSettingsPrefix() {
        return "view";
    }

    // ------------------------------------------------------------------ molecules

    public int getMolCount() {
        return mols.size();
    }

    public Molecule getMol(int i) {
        return mols.get(i);
    }

    /** The molecule of the current cell, or null when there is none. */
    public Molecule getMol() {
        return current >= 0 ? mols.get(current) : null;
    }

    /** Replaces the molecule of the current cell (adds a cell when there is none). */
    public void setMol(Molecule m) {
        List<Molecule> l = new ArrayList<Molecule>(mols);
        int c = Math.max(current, 0);
        if (current < 0) {
            l.add(m);
        } else {
            l.set(current, m);
        }
        setMols(l);
        setCurrentIndex(c);
    }

    /** Shows the molecules, one cell each; the first becomes current. */
    public void setMols(List<Molecule> list) {
        mols.clear();
        mols.addAll(list);
        canvases.clear();
        captions.clear();
        for (int i = 0; i < mols.size(); i++) {
            Molecule m = mols.get(i);
            canvases.add(new ViewCanvas(this, i, m));
            String name = m.getName();
            JLabel l = new JLabel((i + 1) + (name != null && !name.isEmpty() ? ": " + name : ""),
                    SwingConstants.CENTER);
            captions.add(l);
        }
        current = mols.isEmpty() ? -1 : 0;
        firstRow = -1;
        updateLayout();
        updateStatusBar();
    }

    public MDocument getDocument() {
        Molecule m = getMol();
        return m != null ? m.getDocument() : null;
    }

    /** The index of the current cell, -1 if there is none. */
    public int getCurrentIndex() {
        return current;
    }

    /** Makes cell i current (a click on it does the same). */
    public void setCurrentIndex(int i) {
        if (i < -1 || i >= mols.size()) {
            throw new IndexOutOfBoundsException("cell " + i);
        }
        current = i;
        if (table != null && i >= 0 && table.getSelectedRow() != i) {
            table.getSelectionModel().setSelectionInterval(i, i);
        }
        repaint();
        updateStatusBar();
    }

    /** The 0-based indexes of the selected cells: the table selection, or the current cell. */
    public int[] getSelectedIndexes() {
        if (table != null && table.getSelectedRowCount() > 0) {
            return table.getSelectedRows();
        }
        return current >= 0 ? new int[] {current} : new int[0];
    }

    /** The cell of molecule i. */
    public ViewCanvas getViewCanvas(int i) {
        return canvases.get(i);
    }

    protected MolCanvas[] getCanvases() {
        return canvases.toArray(new MolCanvas[0]);
    }

    protected MolCanvas getCurrentCanvas() {
        return current >= 0 ? canvases.get(current) : null;
    }

    /** The data field names of the molecules, in order of appearance. */
    public List<String> getFieldNames() {
        Set<String> s = new LinkedHashSet<String>();
        for (Molecule m : mols) {
            for (String k : m.getPropertyKeys()) {
                s.add(k);
            }
        }
        return new ArrayList<String>(s);
    }

    // ------------------------------------------------------------------ files

    /** Five elements, so LoadSave only hands over the file and this panel reads every record. */
    protected Object[] createOpenCommand(File f) {
        openPending = true;
        return new Object[] {f, null, "open", null, Integer.valueOf(0)};
    }

    protected void showFromLoadSave(File f, Molecule m) {
        if (openPending && f != null) {
            openPending = false;
            readFile(f);
        } else if (f != null) {
            setFile(f);
        }
    }

    /** Reads every record of f into the cells. */
    public void readFile(File f) {
        List<Molecule> l = new ArrayList<Molecule>();
        MolImporter imp = null;
        try {
            imp = new MolImporter(f, null);
            Molecule m;
            while ((m = imp.read()) != null) {
                layout(m);
                l.add(m);
            }
            setMols(l);
            setFile(f);
            fileRecords = l.size();
        } catch (IOException ex) {
            getErrorDisplay().error("Cannot read file " + f.getName()
                    + (l.isEmpty() ? "" : " after molecule " + l.size()), ex);
            removeRecentFile(f);
            if (!l.isEmpty()) {
                setMols(l);
            }
        } finally {
            if (imp != null) {
                try {
                    imp.close();
                } catch (Exception ex) {
                    System.err.println("Cannot close " + f + ": " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Points the LoadSave at the file shown, in the format read from its content, with the
     * current cell as its current record: a Save As of several molecules or a failed read leave
     * the LoadSave at another file or format.
     */
    private void syncLoadSave() {
        File f = getFile();
        String fmt = null;
        if (f != null) {
            try (MolInputStream in = new MolInputStream(new FileInputStream(f), null, null, f.getPath())) {
                fmt = in.getFormat();
            } catch (IOException ex) {
                // then the molecule's input format is used
            }
        }
        getLoadSave().callback("setFile", f);
        getLoadSave().callback("setFormat", fmt);
        getLoadSave().callback("setMoleculeIndex", Integer.valueOf(current < fileRecords ? current : -1));
    }

    /** A pasted molecule gets a new cell at the end. */
    protected void pasteMol(Molecule m) {
        List<Molecule> l = new ArrayList<Molecule>(mols);
        l.add(m);
        setMols(l);
        setCurrentIndex(l.size() - 1);
    }

    // ------------------------------------------------------------------ layout

    /** Chooses the view handler from the options and rebuilds the cells. */
    void updateLayout() {
        int type = tableSupport.getTableOptions().getViewHandlerType();
        if (type == VIEW_AUTO) {
            type = VIEW_MATRIX;
            for (Molecule m : mols) {
                if (m.getPropertyCount() > 0) {
                    type = VIEW_SPREADSHEET;
                    break;
                }
            }
        }
        viewHandler = new ViewHandler(type);
        if (type == VIEW_SPREADSHEET) {
            fillSpreadsheet();
        } else {
            table = null;
            firstRow = -1;
            fillMatrix();
        }
    }

    private int matrixRows() {
        int cols = tableSupport.getTableOptions().getColumns();
        return (mols.size() + cols - 1) / cols;
    }

    private int visibleRows() {
        return Math.max(1, Math.min(tableSupport.getTableOptions().getRows(), matrixRows()));
    }

    /** Puts the cells of the visible matrix rows, their captions and the scroll bar here. */
    private void fillMatrix() {
        TableOptions o = tableSupport.getTableOptions();
        int total = matrixRows();
        int vis = visibleRows();
        int first = Math.max(0, Math.min(scrollBar.getValue(), total - vis));
        firstRow = first;
        scrollBar.setValues(first, vis, 0, Math.max(total, vis));
        removeAll();
        for (int i = first * o.getColumns(); i < Math.min(mols.size(), (first + vis) * o.getColumns()); i++) {
            add(canvases.get(i));
            add(captions.get(i));
        }
        if (total > vis) {
            add(scrollBar);
        }
        revalidate();
        repaint();
    }

    /** Puts a table with a structure column and the data field columns here. */
    private void fillSpreadsheet() {
        final List<String> fields = getFieldNames();
        table = new JTable(new AbstractTableModel() {
            private static final long serialVersionUID = 1L;

            public int getRowCount() {
                return mols.size();
            }

            public int getColumnCount() {
                return 2 + fields.size();
            }

            public String getColumnName(int c) {
                return c == 0 ? "#" : c == 1 ? "Structure" : fields.get(c - 2);
            }

            public Object getValueAt(int r, int c) {
                return c == 0 ? Integer.valueOf(r + 1) : c == 1 ? mols.get(r)
                        : mols.get(r).getProperty(fields.get(c - 2));
            }
        });
        table.setRowHeight(120);
        table.getColumnModel().getColumn(0).setMaxWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(200);
        table.getColumnModel().getColumn(1).setCellRenderer(new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object value,
                    boolean selected, boolean focus, int row, int column) {
                return canvases.get(row);
            }
        });
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            int r = table != null ? table.getSelectionModel().getLeadSelectionIndex() : -1;
            if (!e.getValueIsAdjusting() && r >= 0 && r < mols.size() && r != current) {
                setCurrentIndex(r);
            }
        });
        if (current >= 0) {
            table.getSelectionModel().setSelectionInterval(current, current);
        }
        removeAll();
        add(new JScrollPane(table));
        revalidate();
        repaint();
    }

    /** Places the children: the table over the whole panel, or the matrix cells. */
    public void doLayout() {
        int w = getWidth();
        int h = getHeight();
        if (viewHandler.type == VIEW_SPREADSHEET) {
            if (getComponentCount() > 0) {
                getComponent(0).setBounds(0, 0, w, h);
            }
            return;
        }
        TableOptions o = tableSupport.getTableOptions();
        int sbw = scrollBar.getParent() == this ? scrollBar.getPreferredSize().width : 0;
        scrollBar.setBounds(w - sbw, 0, sbw, h);
        int cw = (w - sbw) / o.getColumns();
        int ch = h / visibleRows();
        for (Component c : getComponents()) {
            int i = c instanceof ViewCanvas ? ((ViewCanvas) c).getIndex() : captions.indexOf(c);
            if (i < 0) {
                continue;
            }
            int x = (i % o.getColumns()) * cw;
            int y = (i / o.getColumns() - firstRow) * ch;
            if (c instanceof ViewCanvas) {
                c.setBounds(x, y, cw, Math.max(1, ch - CAPTION_HEIGHT));
            } else {
                c.setBounds(x, y + ch - CAPTION_HEIGHT, cw, CAPTION_HEIGHT);
            }
        }
    }

    // ------------------------------------------------------------------ menu

    /** Updates the status bar of the MViewFrame holding this panel. */
    public void updateStatusBar() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof MViewFrame) {
            ((MViewFrame) w).updateStatusBarSettings();
        }
    }

    /** View > Go to Page on the current cell's document. */
    protected void goToPage() {
        Molecule m = getMol();
        if (m == null) {
            return;
        }
        IntegerDialog d = new IntegerDialog();
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof MViewFrame) {
            d.callback("setViewFrame", w);
        }
        d.callback("setViewPanel", this);
        d.callback("setDocument", m.getDocument());
        d.callback("setViewCanvas", canvases.get(current));
        d.callback("show", null);
    }

    protected void addFileMenuItems(JMenu fm) {
        fm.addSeparator();
        fm.add(item("saveAll", e -> menuAction("saveAll")));
        fm.add(item("saveSelected", e -> menuAction("saveSelected")));
        fm.addSeparator();
        fm.add(item("printPreview", e -> menuAction("printPreview")));
        fm.add(item("printPreviewAll", e -> menuAction("printPreviewAll")));
        fm.addSeparator();
    }

    protected void addEditMenuItems(JMenu em) {
        if (DataTransferComponentFactory.getInstance() != null) {
            em.add(item("copyAsOfficeTable", e -> menuAction("copyAsOfficeTable")));
        }
        em.addSeparator();
    }

    protected void menuAction(String cmd) {
        if (cmd.startsWith("save")) {
            // Save writes the current cell into the file shown, in the file's own format
            syncLoadSave();
        }
        if ("saveAll".equals(cmd)) {
            getLoadSave().callback("setCommand",
                    new Object[] {getFile(), null, "saveAll", getMol(), Integer.valueOf(getMolCount())});
        } else if ("saveSelected".equals(cmd)) {
            if (getFile() == null) {
                JOptionPane.showMessageDialog(this, "Save Selected needs the molecules' file; use Save All.",
                        "Save Selected", JOptionPane.WARNING_MESSAGE);
                return;
            }
            getLoadSave().callback("setCommand",
                    new Object[] {getFile(), null, "saveMore", getMol(), Integer.valueOf(getMolCount())});
        } else if ("printPreview".equals(cmd)) {
            printPreview(0);
        } else if ("printPreviewAll".equals(cmd)) {
            printPreview(2);
        } else if ("copyAsOfficeTable".equals(cmd)) {
            copyAsOfficeTable();
        } else {
            super.menuAction(cmd);
        }
    }

    /** Print preview of the visible cells (type 0) or of all molecules (type 2). */
    public void printPreview(int type) {
        try {
            PrintPreview pp = new PrintPreview(this);
            pp.initSettings(type);
            pp.doPrint();
        } catch (CancelPrintException ex) {
            // the user cancelled
        }
    }

    /**
     * Puts the selected molecules (all when none is selected) on the clipboard as an office
     * table: a header row, then one row per molecule with its structure (MRV) and data fields.
     */
    public void copyAsOfficeTable() {
        DataTransferComponentFactory f = DataTransferComponentFactory.getInstance();
        int[] rows = getSelectedIndexes();
        if (rows.length <= 1) {
            rows = new int[mols.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = i;
            }
        }
        List<String> fields = getFieldNames();
        try {
            TableData t = f.createTableDataElement(rows.length + 1, fields.size() + 1);
            setCell(t.getCell(0, 0), CellData.DataType.STRING, null, "Structure");
            for (int c = 0; c < fields.size(); c++) {
                setCell(t.getCell(0, c + 1), CellData.DataType.STRING, null, fields.get(c));
            }
            for (int r = 0; r < rows.length; r++) {
                Molecule m = mols.get(rows[r]);
                setCell(t.getCell(r + 1, 0), CellData.DataType.MOLECULE, "mrv",
                        MolExporter.exportToFormat(m, "mrv"));
                for (int c = 0; c < fields.size(); c++) {
                    String v = m.getProperty(fields.get(c));
                    setCell(t.getCell(r + 1, c + 1), CellData.DataType.STRING, null, v != null ? v : "");
                }
            }
            f.createTableExporter().exportToClipboard(t);
        } catch (Exception ex) {
            getErrorDisplay().error("Cannot copy as office table", ex);
        }
    }

    private static void setCell(CellData cell, CellData.DataType type, String fmt, String value) {
        cell.setDataType(type);
        if (fmt != null) {
            cell.setFormat(fmt);
        }
        cell.setValue(value);
    }
}
