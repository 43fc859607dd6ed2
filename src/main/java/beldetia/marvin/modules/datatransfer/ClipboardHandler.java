package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.modules.ImportDialog;
import beldetia.marvin.common.swing.modules.ImporterIface;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.modules.osx.OSXPasteboardWrapper;
import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.ImageExportUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Java AWT clipboard pre-processor class. This class is responsible for the handling of the
 * various export and import clipboard formats.
 */
public final class ClipboardHandler {

    /**
     * Static members only; instances are never created.
     */
    private ClipboardHandler() {}

    /**
     * Cached by getClipboard. OLEFailureHandler resets it to null so the next access acquires the
     * clipboard again.
     */
    private static Clipboard clipboard = null;
    private static boolean workOnBackground = false;
    private static boolean clearClipboardBeforeExport = true;
    private static boolean resourcesStarted = false;
    private static ExecutorService executor = null;
    private static Queue<Future<?>> futures = null;
    private static final int FUTUREQUEUEMAXSIZE = 10;
    static {
        Transferables.getInstance().init();
        createLogger();
    }
    private static Logger log;

    /**
     * Idempotent and synchronized. The file handler is attached only when the level is not OFF,
     * and it appends to log/Clipboard.log. Security or I/O failures leave the logger without a
     * handler.
     */
    private static synchronized void createLogger() {
        if ( log != null ) {
            return;
        }
        try {
            log = Logger.getLogger("OLELog");
            log.setLevel(Level.OFF);
            if ( !log.getLevel().equals(Level.OFF) ) {
                Handler h = new FileHandler(DotfileUtil.getDotFileWithEnsuredPath(
                        "log/Clipboard.log").getAbsolutePath(), true);
                h.setFormatter(new SimpleFormatter());
                log.addHandler(h);
            }
        } catch (SecurityException e1) {
        } catch (IOException e1) {
        }
    }
    
    public static Logger getLog() {
        if ( log == null ) {
            createLogger();
        }
        return log;
    }

    /**
     * Enables / disables  working on the clipboard on a background thread
     * @param enabled
     */
    public static void setWorkOnBackground(boolean enabled) {
        log.entering("ClipboardHandler",
                "setWorkOnBackground");
        ExecutorService stopped = null;
        synchronized (ClipboardHandler.class) {
            workOnBackground = enabled;
            // Turning it on again keeps the running executor and its queue.
            if (workOnBackground && executor == null) {
                log.fine("Starting executors.");
                executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
                futures = new LinkedList<>();
            } else if (!workOnBackground && executor != null) {
                log.fine("Stopping executors.");
                // shutdown still runs every operation queued before it
                stopped = executor;
                stopped.shutdown();
                executor = null;
                futures = null;
            }
        }
        if (stopped != null) {
            // Waited for without the class lock, which the queued operations take.
            try {
                stopped.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException e) {
            }
        }
        log.
                exiting("ClipboardHandler",
                "setWorkOnBackground");
    }

    /**
     *
     *  have the ClipboardHandler work on its set Clipboard on a separated thread.
     * i.e. handler will not block even if  target application does not immediately
     * accept clipboard. Off by default.
     * @return boolean, whether works on background
     */
    public synchronized static boolean getWorkOnBackGround() {
        return workOnBackground;
    }

    /**
     *  have the ClipboardHandler clear first the clipboard before returning the mol.
     * @param enabled, should it clear the clipboard
     */
    public synchronized static void setClearClipboardBeforeExport(boolean enabled) {
        clearClipboardBeforeExport = enabled;
    }

    /**
     *
     *  Whether ClipboardHandler clear first the clipboard before returning the mol.
     * @return boolean, clearfirst
     */
    public synchronized static boolean isClearClipboardBeforeExport() {
        return clearClipboardBeforeExport;
    }

    /**
     * Callers reach this only after seeing background mode on, so the executor and queue exist.
     * The queue is trimmed before adding, which keeps it to at most FUTUREQUEUEMAXSIZE entries.
     */
    private static void enQueueFuture(Future<?> f) {
        synchronized (futures) {
            if (futures.size() >= FUTUREQUEUEMAXSIZE) {
                processFutures(false);
            }
            futures.add(f);
        }
    }

    /**
     * Does nothing when not working on background. When processAll is set it blocks until every
     * queued operation has finished, which is how readers see earlier writes.
     */
    private static void processFutures(boolean processAll) {
        if (!getWorkOnBackGround()) {
            return;
        }
        synchronized (futures) {
            //poll finished ones
            while (futures.peek() != null && (futures.peek().isDone()
                    || futures.peek().isCancelled())) {
                futures.poll();
            }
            if (futures.size() >= FUTUREQUEUEMAXSIZE || processAll) {
                //now free at least half the queue
                while (futures.size() >= Math.round((float) FUTUREQUEUEMAXSIZE / 2) || (processAll
                        && futures.peek() != null)) {
                    Future<?> t = futures.poll();
                    try {
                        t.get();
                    } catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                    }
                }
            }
        }
    }

    /**
     * Just like putMoleculeToClipboard, this one pushes a string into the system clipboard
     * @param text, string to push
     */
    public static void putStringToClipboard(String text) {
        // The clear is issued first. In background mode it is queued ahead of the write on the
        // same single thread, so it cannot land after the new content.
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new StringToClipboardTask(text)));
        } else {
            putStringToClipboardImpl(text);
        }
    }

    private static void putStringToClipboardImpl(String text) {
        getClipboard().setContents(new StringSelection(text), null);
    }

    /**
     * Just like putStringToClipboard, this one pushes onto the system clipboard images
     * @param img, image to push
     */
    public static void putImageToClipboard(Image img) {
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new ImageToClipboardTask(img)));
        } else {
            putImageToClipboardImpl(img);
        }
    }

    private static void putImageToClipboardImpl(Image img) {
        getClipboard().setContents(new MarvinImageTransfer(img), null);
    }

    /**
     * copies molecule to the clipboard in all possible formats
     * @param mol, molecule
     * @param props, properties
     */
    public static void putMoleculeToClipboard(Molecule mol, Properties props) {
        putMoleculeToClipboard(mol, props, null);
    }

    /**
     * copies molecule to the clipboard in the specified format
     * @param mol Molecule, molecule 
     * @param props Properties, properties 
     * @param fmt String, format
     */
    public static void putMoleculeToClipboard(Molecule mol, Properties props, String fmt) {
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new MoleculeToClipboardTask(mol, fmt, props)));
        } else {
            putMoleculeToClipboardImpl(mol, props, fmt);
        }
    }

    /**
     * @param mol Molecule, it will be set to all flavors
     * @param props Properties, used for export
     * @param fmt the logical format of the new representation
     */
    private static void putMoleculeToClipboardImpl(Molecule mol, Properties props, String fmt) {
        // Called on every export, not only once.
        Transferables.getInstance().init(); //TODO : need to do it only once
        // Asking for the OLE format writes only the OLE data, and no regular Transferable is set.
        if (fmt != null && fmt.equals(Transferables.getInstance().getOLEId())) {
            //using OLE as target format
            putOLEToClipboardImpl(mol, props);
            return;
        }
        Transferable transfer = getTransferableFor(mol, props, fmt);
        getClipboard().setContents(transfer, null);

        // With no format, the default flavor set is written first, and OLE data is then added on
        // top of it.
        if (fmt == null) {
            //using OLE as source and default format
            putOLEToClipboardImpl(mol, props);
        }
    }

    /**
     * puts OLE information into clipboard, if OLE support exists and it is not disabled
     * @param mol, molecule
     * @param props, properties
     */
    public static void putOLEToClipboard(Molecule mol, Properties props) {
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new OLEToClipboardTask(mol, props)));
        } else {
            putOLEToClipboardImpl(mol, props);
        }
    }

    /**
     * Does nothing without OLE support. Any failure while building the OLE data or copying it
     * falls back to a plain export through OLEFailedOnCopy.
     */
    private static void putOLEToClipboardImpl(Molecule mol, Properties props) {
        if (!Transferables.getInstance().isOLESupported()) {
            return;
        }
        MarvinOLETransfer oleHandler;
        try {
            oleHandler = new MarvinOLETransfer(mol, props);
        } catch (MissingResourceException ex) {
            OLEFailedOnCopy(mol, props);
            return;
        } catch (IOException e) {
            OLEFailedOnCopy(mol, props);
            return;
        }
        try {
            oleHandler.getDataToClipboard();
        } catch (IllegalStateException ex) {
            //maybe the OLE engine was removed
            OLEFailedOnCopy(mol, props);
        } catch (IllegalArgumentException ex) {
            OLEFailedOnCopy(mol, props);
        } catch (MissingResourceException ex) {
            OLEFailedOnCopy(mol, props);
        }
    }

    /**
     * Operations for illegal export failures. The clear runs at once, also on the background
     * thread, so that it comes before the fallback export.
     */
    private static void OLEFailedOnCopy(Molecule mol, Properties props) {
        if (isClearClipboardBeforeExport()) {
            clearClipboard();
        }
        OLEFailureHandler();
        putMoleculeToClipboardImpl(mol, props, null); // calling back without OLE support
    }

    /**
     * destroys OLE support
     */
    synchronized private static void OLEFailureHandler() {
        Transferables.getInstance().removeOLESupport();
        clipboard = null;
    }

    /**
     * destroys OLE support
     */
    public synchronized static void removeOLESupport() {
        Transferables.getInstance().removeOLESupport();
    }

    /**
     * Returns a text, selected in a text component / document of the clipboard
     *
     * @return String, text from clipboard,  null on failure
     */
    public static String getStringFromClipboard() {
        // Waits for all queued writes so the text read reflects them.
        processFutures(true);
        // Only the plain string flavor is read. A missing flavor or a read failure gives null.
        if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            Transferable t = getClipboard().getContents(null);

            String text;
            try {
                text = (String) t.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
                return null;
            } catch (IOException e) {
                return null;
            }

            return text;
        }
        return null;
    }

    /**
     * Construction failure disables OLE and returns null, which lets the caller fall back to the
     * regular flavors.
     */
    private static Object getDataFromClipboardOLE0() {
        processFutures(true);
        MarvinOLETransfer oleHandler;
        try {
            oleHandler = new MarvinOLETransfer();
        } catch (MissingResourceException ex) {
            OLEFailureHandler();
            return null;
        } catch (IOException e) {
            OLEFailureHandler();
            return null;
        }
        return oleHandler.getDataFromClipboard();
    }

    /**
     * Return all type of data as a java object (somehow).
     * It is usually a String or Molecule or byte[] (hopefully some cml/mol/
     * native content in the future)
     *
     * @return Object or null
     * @throws IOException general io error, when reading the content of the Transferable
     */
    public static Object getObjectFromClipboard() throws IOException {
        return getObjectFromClipboard(null);
    }

    /**
     * OLE content, when present, takes precedence over everything the regular Transferable offers.
     */
    public static Object getObjectFromClipboard(String imageImportServiceURL) throws IOException {
        processFutures(true);
        Transferables.getInstance().init();
        Transferable t = getClipboard().getContents(null);

        // first look for OLE data
        Object m = getDataFromClipboardOLE0();
        if (m != null) {
            return m;
        }

        return getObjectFromTransferable(t, imageImportServiceURL);
    }

    /**
     * Return all type of data as a java object (somehow).
     * It is usually a String or Molecule or byte[] (hopefully some cml/mol/
     * native content in the future)
     *
     * @param transfer, a transferable object to get the data from
     * @return Object or null
     * @throws IOException general io error, when reading the content of the Transferable
     */
    public static Object getObjectFromTransferable(Transferable transfer) throws IOException {
        return getObjectFromTransferable(transfer, null);
    }

    /**
     * Tries, in order: each registered input transferable against every offered flavor except
     * plain string; then the string transferable; then a dialog asking the user for a format. The
     * first non-null result wins.
     */
    public static Object getObjectFromTransferable(Transferable transfer, String imageImportServiceURL) throws IOException {
        processFutures(true);
        Transferables.getInstance().init();

        Object ret = null; // the result

        DataFlavor[] flavors = transfer.getTransferDataFlavors();

        Iterator<MTransferable> ti = Transferables.getInstance().getInputTransferables().iterator();

        // looking for our flavors
        while (ret == null && ti.hasNext()) {
            MTransferable t = ti.next();
            for (int i = 0; ret == null && i < flavors.length; i++) {
                if (DataFlavor.stringFlavor.equals(flavors[i])) {
                    // Skipping plain text here lets the more specific molecule flavors win when an
                    // application offers both.
                    continue; // native strings are handled separately
                }
                if (t.isDataFlavorSupported(flavors[i]) && t.isInputAvailable()) {

                    t.setTransfer(transfer);
                    // Each attempt gets fresh properties, and the image import URL is set only
                    // when one was given.
                    Properties props = new Properties();
                    if (imageImportServiceURL != null) {
                        props.setProperty("imageImportServiceURL", imageImportServiceURL);
                    }

                    t.setProperties(props);
                    try {
                        ret = t.getTransferData(flavors[i]);
                    } catch (UnsupportedFlavorException e) {
                        // the transferable does not deliver this flavor, try the next one
                    }
                }
            }
        }

        // looking for native strings 2nd
        if (ret == null) {
            MTransferable t = Transferables.getInstance().getStringTransferable();
            t.setTransfer(transfer);
            try {
                ret = t.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException e) {
            }
        }

        // Reached only when nothing could be read automatically. Blocks until the importer thread
        // of the dialog ends.
        if (ret == null) {
            // showing the ImportDialog and let the user choose the format
            FormatChooserDialogHandler handler = new FormatChooserDialogHandler();
            ImportDialog importDialog = new ImportDialog(null /*parent*/, handler, null/*JFileChooser*/, null/*title*/);
            importDialog.open();
            importDialog.joinImporterThread();
            
            String format = handler.getSelectedFormat();
            // The handler starts with an empty name, so closing the dialog without a choice skips
            // the import and returns null.
            if (format != null && !format.isEmpty()) {
                try {
                    MTransferable formatTransferable = Transferables.getInstance().getInputTransferableForFormat(format);
                    // Reads the first flavor declared for the chosen format and converts it to a
                    // stream, decoding text as UTF-8.
                    InputStream is = IOUtil.getInputStreamFromClipboardObject(transfer.getTransferData(formatTransferable.getTransferDataFlavors()[0]));
                    MolInputStream mis = new MolInputStream(is, format, "UTF-8");
                    MRecordImporter mii = MolLoader.createImporter(mis, null);
                    return mii.readMol(null);
                } catch (MRecordParseException rpe) {
                    throw new MolFormatException(rpe);
                } catch (UnsupportedFlavorException e) {
                    throw new IOException("Cannot get Molecule in the selected format from the clipboard.", e);
                }
            }
        }

        return ret;
    }

    /**
     * Build a Transferable instance for a molecule in given format.
     * Formatid can be null, in this case you get a default set of Transferables
     * including native and image formats too.
     * @param mol, molecule
     * @param props
     * @return transferable object
     */
    public static Transferable getTransferableFor(Molecule mol, Properties props) {
        return getTransferableFor(mol, props, null);
    }

    /**
     * Build a Transferable instance for a molecule in given format.
     * Formatid can be null, in this case you get a default set of Transferables
     * including native and image formats too.
     * @param mol, molecule
     * @param props
     * @param fmt String, format
     * @return Transferable
     */
    public static Transferable getTransferableFor(Molecule mol, Properties props, String fmt) {
        // The transferable is filled with the molecule and properties directly. A format without a
        // registered transferable is rejected by isSupportedTransferFormat.
        MTransferable t = Transferables.getInstance().getTransferable(fmt);
        t.setMolecule(mol);
        t.setProperties(props);
        return t;
    }

    /**
     * Whether the format is writable by a Clipboard writer.
     * @param formatId
     * @return whether is given format writable
     */
    public static boolean isSupportedTransferFormat(String formatId) {
        if (Transferables.getInstance().getTransferable(formatId) != null) {
            return true;
        }
        return false;
    }
    
    public static List<String> getCopyAsTransferableNames() {
        return Transferables.getInstance().getCopyAsTransferableNames();
    }

    /**
     * Clears the system clipboard
     */
    synchronized public static void clearClipboard() {
        // An empty transferable offers no flavors, so the clipboard holds nothing readable.
        getClipboard().setContents(new EmptyTransferable(), null);
    }
    
    /**
     * AWT throws IllegalStateException while another application holds the clipboard. The task
     * retries immediately until the clear succeeds.
     */
    private final static class ClipboardClearerTask implements Runnable {

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    ClipboardHandler.clearClipboard();
                    isDone = true;
                } catch (IllegalStateException ex) {
                    // retry
                }
            }
        }
    }
    
    /**
     * Does nothing unless clearing is enabled (the default). In background mode the clear is
     * queued instead of run.
     */
    private static void clearClipboardConditionally() {
        if ( isClearClipboardBeforeExport() ) {
            if ( getWorkOnBackGround() ) {
                enQueueFuture(executor.submit(new ClipboardClearerTask()));
            } else {
                clearClipboard();
            }
        }
    }

    /**
     *  Gives back the Systems clipboard.
     * It's used to reduce security exception risk by decreasing the
     * number of calling it, hopefully 1 call is needed / application.
     *
     * @return AWT Clipboard, the 'default' system Clipboard
     */
    synchronized public static Clipboard getClipboard() {
        Clipboard cb = clipboard;
        if (cb == null) {
            // try to reach the system clipboard
            try {
                if (Environment.MACOS && OSXPasteboardWrapper.isAvailable()) {
                    cb = new CompositeClipboard("CompositeClipboard");
                    ((CompositeClipboard) cb).addClipboard(Toolkit.getDefaultToolkit().getSystemClipboard());
                } else {
                    cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                }
            } catch (SecurityException sex) {
                System.err.println("Warning: Cannot access system clipboard -> using local");
                cb = new Clipboard("Marvin");
            }
            clipboard = cb;
        }
        return cb;
    }

    /**
     * Removes and returns a Transferable from the Transferables' set
     * @param d, Transferable to remove
     * @return the TransferableDescriptor removed, or null
     */
    public static TransferableDescriptor removeTransferable(TransferableDescriptor d) {
        // Removal is by name, so any descriptor with the same name is removed.
        return Transferables.getInstance().removeTransferableDescriptor(d.getName());
    }

    /**
     * Removes and returns a Transferable from the Transferables' set
     * @param name to identify Transferable
     * @return the TransferableDescriptor removed, or null
     */
    public static TransferableDescriptor removeTransferable(String name) {
        return Transferables.getInstance().removeTransferableDescriptor(name);
    }
    
    /**
     * adds a new Transferable to the ClipboardHandler's set
     * @param d, Transferable to add
     */
    public static void addTransferable(TransferableDescriptor d) {
        Transferables.getInstance().addTransferableDescriptor(d);
    }

    /**
     * @deprecated use addTransferable(String name,String className,Integer
     * outputPriority,Integer inputPriority, boolean isdefault,
     * boolean copyAsTransferable, boolean dndTransferable) instead
     */
    @Deprecated
    public static void addTransferable(String name, String className, Integer outputPriority,
            Integer inputPriority, boolean isdefault, boolean copyAsTransferable) {
        Transferables.getInstance().addTransferableDescriptor(
            new TransferableDescriptor(name, className, outputPriority, inputPriority, isdefault, copyAsTransferable));
    }
    
    /**
     * adds a new Transferable to the ClipboardHandler's set
     * @param name, String id of the Transferable
     * @param className
     * @param outputPriority, Integer
     * @param inputPriority, Integer
     * @param isdefault
     * @param copyAsTransferable
     * @param dndTransferable
     */
    public static void addTransferable(String name, String className, Integer outputPriority,
            Integer inputPriority, boolean isdefault, boolean copyAsTransferable, boolean dndTransferable) {
        Transferables.getInstance().addTransferableDescriptor(
            new TransferableDescriptor(name, className, outputPriority, inputPriority, isdefault, copyAsTransferable, dndTransferable));
    }

    /**
     * Tries to release permanent Jacob system resources used by Marvin
     * ClipboardHandler
     */
    public static void releasePermanentResources() {
        log.
                entering("ClipboardHandler",
                "releasePermanentResources");
        if (resourcesStarted) {
            log.fine("Processing clipboard operations queue.");
            // Not under the class lock, which the queued operations take.
            setWorkOnBackground(false);
            synchronized (ClipboardHandler.class) {
                log.fine("Stopping permanent OLE reference");
                Transferables.getInstance().removeOLESupport();
                log.fine("release new emf generator architecture.");
                ImageExportUtil.releaseNewEMFGenerator();
                resourcesStarted = false;
            }
        }
        log.
                exiting("ClipboardHandler",
                "releasePermanentResources");
    }

    /**
     * Init Marvin clipboard resources and start it if it's set, otherwise starts
     * the execution as permanent resource.
     * Not necessary to call.
     */
    public synchronized static void startPermanentResources() {
        log.
                entering("ClipboardHandler",
                "startPermanentResources");
        if (!resourcesStarted) {
            if (!Jacob.getInstance().isSupported()) {
               Transferables.getInstance().removeOLESupport();
               ImageExportUtil.disableNewEmfGenerator();  
               return;
            }
            if (Transferables.getInstance().isOLESupported()) {
                try {
                    log.fine("Starting OLE Server");
                    new MarvinOLETransfer();
                } catch (Throwable ex) {
                    log.throwing("ClipboardHandler",
                            "startPermanentResources", ex);
                    Transferables.getInstance().removeOLESupport();
                    System.err.println("MarvinOLE initialization failed with the followning message:");
                    System.err.println(ex.getMessage());
                }
            }
            log.fine("Starting new EMF generator on background.");
            ImageExportUtil.startEMFGenerator();
            resourcesStarted = true;
        }
        log.
                exiting("ClipboardHandler",
                "startPermanentResources");
    }

    @SuppressWarnings("NonPublicExported")
    private final static class MoleculeToClipboardTask  implements Runnable {

        private final Molecule mol;
        private final String formatId;
        private final Properties props;

        private MoleculeToClipboardTask(Molecule mol, String formatId, Properties props) {
            super();
            this.mol = mol;
            this.formatId = formatId;
            this.props = props;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    ClipboardHandler.putMoleculeToClipboardImpl(mol, props, formatId);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    // retry
                }
            }
        }
    }
    
    @SuppressWarnings("NonPublicExported")
    private final static class ImageToClipboardTask  implements Runnable {

        private final Image img;

        private ImageToClipboardTask(Image img) {
            super();
            this.img = img;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    ClipboardHandler.putImageToClipboardImpl(img);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    // retry
                }
            }
        }
    }
    
    @SuppressWarnings("NonPublicExported")
    private final static class StringToClipboardTask  implements Runnable {

        private final String text;

        private StringToClipboardTask(String text) {
            super();
            this.text = text;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    ClipboardHandler.putStringToClipboardImpl(text);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    // retry
                }
            }
        }
    }
    
    @SuppressWarnings("NonPublicExported")
    private final static class OLEToClipboardTask  implements Runnable {

        private final Molecule mol;
        private final Properties props;

        private OLEToClipboardTask(Molecule mol, Properties props) {
            super();
            this.mol = mol;
            this.props = props;
        }

        @Override
        public void run() {
            boolean isDone = false;
            while (!isDone) {
                try {
                    ClipboardHandler.putOLEToClipboardImpl(mol, props);
                    isDone = true;
                } catch (IllegalStateException ex) {
                    // retry
                }
            }
        }
    }
    
    /**
     * Used to clear the clipboard: it offers no flavors and rejects every request.
     */
    private static class EmptyTransferable implements Transferable {

        @Override
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }
    }
    
    /**
     * Records only the name of the format chosen in the import dialog. It stays empty if no import
     * happened.
     */
    private static class FormatChooserDialogHandler implements ImporterIface {

        String selectedFormat = "";

        @Override
        public void doImport(MFileFormat format) {
            selectedFormat = format.getName();
        }
        
        String getSelectedFormat() {
            return selectedFormat;
        }
    }
}
