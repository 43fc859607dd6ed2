package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

/**
 * A clipboard that writes to all the clipboards added to it and reads from the first of them
 * that has contents (its own contents when none has).
 */
public class CompositeClipboard extends Clipboard {

    private final List<Clipboard> clipboards = new ArrayList<>();

    /**
     * @param name the clipboard name
     */
    public CompositeClipboard(String name) {
        super(name);
    }

    /**
     * Adds a clipboard that receives every write.
     * @param cb the clipboard
     */
    public synchronized void addClipboard(Clipboard cb) {
        clipboards.add(cb);
    }

    @Override
    public synchronized void setContents(Transferable contents, ClipboardOwner owner) {
        super.setContents(contents, owner);
        for (Clipboard cb : clipboards) {
            cb.setContents(contents, owner);
        }
    }

    @Override
    public synchronized Transferable getContents(Object requestor) {
        for (Clipboard cb : clipboards) {
            Transferable t = cb.getContents(requestor);
            if (t != null) {
                return t;
            }
        }
        return super.getContents(requestor);
    }
}
