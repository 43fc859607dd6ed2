package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement of the core library's property container, which cannot be had: an ordered map
 * from names to string values (for example the GUI properties stored in an MRV file).
 */
public class MPropertyContainer {
    private final Map<String, String> map = new LinkedHashMap<>();

    /**
     * Sets a value; a null value removes the name. A name set again keeps its place in the order.
     */
    public void setString(String name, String value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    public String getString(String name) {
        return map.get(name);
    }

    /**
     * Returns the names in the order they were first set.
     */
    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }

    public int size() {
        return map.size();
    }

    public void remove(String name) {
        map.remove(name);
    }
}
