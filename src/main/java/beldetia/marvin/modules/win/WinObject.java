package beldetia.marvin.modules.win;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

/**
 * Wraps a COM object, either created from its ProgID or set from an existing dispatch.
 * Usable only where {@link Jacob#isSupported()} is true.
 */
public class WinObject {
    private Dispatch object;

    /**
     * Creates a new instance of the COM class.
     *
     * @param progId the ProgID, or "clsid:{...}" for a class id
     */
    public WinObject(String progId) {
        object = new ActiveXComponent(progId);
    }

    /**
     * Creates the wrapper without a COM object; it must be set with {@link #setObject}.
     */
    public WinObject() {
    }

    /**
     * @return the wrapped COM object
     */
    public Dispatch getObject() {
        return object;
    }

    public void setObject(Dispatch object) {
        this.object = object;
    }
}
