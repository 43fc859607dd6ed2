package beldetia.marvin.modules.datatransfer;

/**
 * Registration record of one transferable: its name (the format id, also used as the format of a
 * transferable that sets none itself), the class created by reflection (public no-arg
 * constructor), the output and input priorities (higher goes first; null means not used in that
 * direction), and whether it belongs to the default copy set, the "copy as" list and drag and
 * drop.
 */
public class TransferableDescriptor {

    private final String name;
    private final String className;
    private final Integer outputPriority;
    private final Integer inputPriority;
    private final boolean isDefault;
    private final boolean copyAsTransferable;
    private final boolean dndTransferable;

    /**
     * Creates a descriptor that is not used for drag and drop.
     */
    public TransferableDescriptor(String name, String className, Integer outputPriority,
            Integer inputPriority, boolean isdefault, boolean copyAsTransferable) {
        this(name, className, outputPriority, inputPriority, isdefault, copyAsTransferable, false);
    }

    /**
     * @param name the format id
     * @param className the MTransferable class
     * @param outputPriority copy priority, null for paste only
     * @param inputPriority paste priority, null for copy only
     * @param isdefault member of the default copy set
     * @param copyAsTransferable listed for "copy as"
     * @param dndTransferable used for drag and drop
     */
    public TransferableDescriptor(String name, String className, Integer outputPriority,
            Integer inputPriority, boolean isdefault, boolean copyAsTransferable,
            boolean dndTransferable) {
        this.name = name;
        this.className = className;
        this.outputPriority = outputPriority;
        this.inputPriority = inputPriority;
        this.isDefault = isdefault;
        this.copyAsTransferable = copyAsTransferable;
        this.dndTransferable = dndTransferable;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public Integer getOutputPriority() {
        return outputPriority;
    }

    public Integer getInputPriority() {
        return inputPriority;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isCopyAsTransferable() {
        return copyAsTransferable;
    }

    public boolean isDndTransferable() {
        return dndTransferable;
    }
}
