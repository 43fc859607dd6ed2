package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.transferables.CXSmartsTransferable;
import beldetia.marvin.modules.datatransfer.transferables.FileTransferable;
import beldetia.marvin.modules.datatransfer.transferables.ImageTransferable;
import beldetia.marvin.modules.datatransfer.transferables.StructureTransferable;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

/**
 * Registry of the clipboard transferables. Each one is described by a TransferableDescriptor
 * whose class is created by reflection (no-arg constructor); a transferable that sets no format
 * itself gets the descriptor name as format, so one StructureTransferable class serves mrv, mol,
 * smiles and cxsmiles. Every lookup returns fresh instances.
 */
public final class Transferables {

    /** The id of the OLE pseudo-format (Windows only). */
    private static final String OLE_ID = "ole";
    /** The PNG byte flavor that the image transferable offers besides the image flavor. */
    static final DataFlavor PNG_FLAVOR = new DataFlavor("image/png", "PNG image");

    private static final Transferables INSTANCE = new Transferables();

    private final List<TransferableDescriptor> descriptors = new ArrayList<>();
    private boolean initialized = false;
    private boolean oleSupported = false;
    private boolean oleRemoved = false;

    private Transferables() {
    }

    public static Transferables getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the built-in transferables and their native clipboard names, and turns OLE
     * support on under Windows unless removeOLESupport was called. Only the first call does
     * anything.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        String st = StructureTransferable.class.getName();
        addTransferableDescriptor(new TransferableDescriptor("mrv", st, 100, 100, true, true, true));
        addTransferableDescriptor(new TransferableDescriptor("mol", st, 90, 90, true, true, true));
        addTransferableDescriptor(new TransferableDescriptor("cxsmiles", st, 80, 80, true, true, false));
        addTransferableDescriptor(new TransferableDescriptor("smiles", st, 70, 70, true, true, false));
        addTransferableDescriptor(new TransferableDescriptor("cxsmarts",
                CXSmartsTransferable.class.getName(), 60, null, false, true, false));
        addTransferableDescriptor(new TransferableDescriptor("png",
                ImageTransferable.class.getName(), 50, 50, true, true, true));
        addTransferableDescriptor(new TransferableDescriptor("file",
                FileTransferable.class.getName(), null, 60, false, false, true));
        oleSupported = Environment.MSWINDOWS && !oleRemoved;
    }

    /**
     * @return the id of the OLE pseudo-format
     */
    public String getOLEId() {
        return OLE_ID;
    }

    public synchronized boolean isOLESupported() {
        return oleSupported;
    }

    /**
     * Turns OLE support off for good (later init calls do not turn it back on) and releases the
     * permanent OLE server reference.
     */
    public synchronized void removeOLESupport() {
        oleSupported = false;
        oleRemoved = true;
        MarvinOLETransfer.releaseServer();
    }

    /**
     * Adds a descriptor, replacing one of the same name, and registers the native clipboard
     * names of its transferable.
     * @param d the descriptor
     */
    public synchronized void addTransferableDescriptor(TransferableDescriptor d) {
        removeTransferableDescriptor(d.getName());
        descriptors.add(d);
        MarvinTransferable t = asMarvin(create(d));
        if (t instanceof StructureTransferable) {
            ((StructureTransferable) t).registerNativeNames();
        } else if (t != null && PNG_FLAVOR.equals(t.extraFlavor)) {
            SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
            map.addUnencodedNativeForFlavor(PNG_FLAVOR, "image/png");
            map.addFlavorForUnencodedNative("image/png", PNG_FLAVOR);
        }
    }

    /**
     * Removes the descriptor of the given name.
     * @param name the descriptor name
     * @return the removed descriptor, or null
     */
    public synchronized TransferableDescriptor removeTransferableDescriptor(String name) {
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).getName().equals(name)) {
                return descriptors.remove(i);
            }
        }
        return null;
    }

    /**
     * Gives a fresh transferable for copying. A null format gives the default set plus plain
     * text (MRV); a format alone also offers plain text when it is a structure format; the OLE id
     * gives the default set while OLE is supported. The flavors are ordered as
     * CompositeTransferable.getTransferDataFlavors says.
     * @param fmt the format id or null
     * @return the transferable, or null if the format cannot be copied
     */
    public synchronized MTransferable getTransferable(String fmt) {
        if (fmt == null || (fmt.equals(OLE_ID) && oleSupported)) {
            List<MTransferable> members = new ArrayList<>();
            for (TransferableDescriptor d : sorted(TransferableDescriptor::getOutputPriority)) {
                if (d.isDefault()) {
                    addIfNotNull(members, create(d));
                }
            }
            members.add(new StructureTransferable("mrv", true));
            return new CompositeTransferable(members);
        }
        for (TransferableDescriptor d : descriptors) {
            if (d.getName().equals(fmt) && d.getOutputPriority() != null) {
                MTransferable t = create(d);
                if (t instanceof StructureTransferable) {
                    ((StructureTransferable) t).setPlainText(true);
                }
                return t != null ? new CompositeTransferable(Collections.singletonList(t)) : null;
            }
        }
        return null;
    }

    /**
     * @return the names for "copy as", by output priority, and the OLE id while supported
     */
    public synchronized List<String> getCopyAsTransferableNames() {
        List<String> names = new ArrayList<>();
        for (TransferableDescriptor d : sorted(TransferableDescriptor::getOutputPriority)) {
            if (d.isCopyAsTransferable()) {
                names.add(d.getName());
            }
        }
        if (oleSupported) {
            names.add(OLE_ID);
        }
        return names;
    }

    /**
     * @return fresh instances of the paste transferables, in trial order (highest input
     * priority first)
     */
    public synchronized List<MTransferable> getInputTransferables() {
        List<MTransferable> l = new ArrayList<>();
        for (TransferableDescriptor d : sorted(TransferableDescriptor::getInputPriority)) {
            addIfNotNull(l, create(d));
        }
        return l;
    }

    /**
     * @return a transferable that reads plain text, guessing the format from the text
     */
    public MTransferable getStringTransferable() {
        return new StructureTransferable(null, true);
    }

    /**
     * @param format a file format name
     * @return a transferable that reads the pasted plain text (its first flavor) in that format
     */
    public MTransferable getInputTransferableForFormat(String format) {
        return new StructureTransferable(format, true);
    }

    /** The descriptors having the given priority, highest first. */
    private List<TransferableDescriptor> sorted(Function<TransferableDescriptor, Integer> prio) {
        List<TransferableDescriptor> l = new ArrayList<>();
        for (TransferableDescriptor d : descriptors) {
            if (prio.apply(d) != null) {
                l.add(d);
            }
        }
        l.sort(Comparator.comparing(prio).reversed());
        return l;
    }

    private static void addIfNotNull(List<MTransferable> l, MTransferable t) {
        if (t != null) {
            l.add(t);
        }
    }

    private static MarvinTransferable asMarvin(MTransferable t) {
        return t instanceof MarvinTransferable ? (MarvinTransferable) t : null;
    }

    /**
     * Creates the descriptor's transferable; null if its class cannot be created. A
     * MarvinTransferable without a format gets the descriptor name; the image transferable gets
     * the PNG flavor (so pasted images reach embedded-source import) and exports PNG.
     */
    private static MTransferable create(TransferableDescriptor d) {
        MTransferable t;
        try {
            t = (MTransferable) Class.forName(d.getClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            return null;
        }
        MarvinTransferable mt = asMarvin(t);
        if (mt != null) {
            if (mt.format == null) {
                mt.format = d.getName();
            }
            if (mt instanceof ImageTransferable && mt.extraFlavor == null) {
                mt.extraFlavor = PNG_FLAVOR;
                mt.format = "png";
            }
            mt.setInputAvailable(d.getInputPriority() != null);
        }
        return t;
    }

    /**
     * Offers the union of its members' flavors; each request goes to the first member that
     * supports the flavor.
     */
    private static final class CompositeTransferable implements MTransferable {

        private final List<MTransferable> members;

        CompositeTransferable(List<MTransferable> members) {
            this.members = members;
        }

        /**
         * The format specific flavors first, then the generic string and image flavors: AWT
         * serves a native name shared by two flavors from the first one, so "image/png" gives the
         * exported PNG bytes (with the embedded source), not a re-encoded image.
         */
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            Set<DataFlavor> specific = new LinkedHashSet<>();
            Set<DataFlavor> generic = new LinkedHashSet<>();
            for (MTransferable t : members) {
                for (DataFlavor f : t.getTransferDataFlavors()) {
                    boolean g = DataFlavor.stringFlavor.equals(f) || DataFlavor.imageFlavor.equals(f);
                    (g ? generic : specific).add(f);
                }
            }
            specific.addAll(generic);
            return specific.toArray(new DataFlavor[0]);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flv) {
            for (MTransferable t : members) {
                if (t.isDataFlavorSupported(flv)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flv) throws UnsupportedFlavorException, IOException {
            for (MTransferable t : members) {
                if (t.isDataFlavorSupported(flv)) {
                    return t.getTransferData(flv);
                }
            }
            throw new UnsupportedFlavorException(flv);
        }

        @Override
        public void setMolecule(Molecule mol) {
            for (MTransferable t : members) {
                t.setMolecule(mol);
            }
        }

        @Override
        public void setProperties(Properties props) {
            for (MTransferable t : members) {
                t.setProperties(props);
            }
        }

        @Override
        public void setTransfer(Transferable transfer) {
            for (MTransferable t : members) {
                t.setTransfer(transfer);
            }
        }

        @Override
        public boolean isInputAvailable() {
            for (MTransferable t : members) {
                if (t.isInputAvailable()) {
                    return true;
                }
            }
            return false;
        }
    }
}
