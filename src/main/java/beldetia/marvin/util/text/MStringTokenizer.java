package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Splits resource values into string arrays.
 */
public class MStringTokenizer {

    /** Separator of the items of a list-valued resource, e.g. {@code a|b c|d}. */
    private static final char SEPARATOR = '|';

    private MStringTokenizer() {
    }

    /**
     * Reads the value of key from the bundle and splits it at each '|' into items, so items may
     * contain spaces. Each item is trimmed; an empty value gives one empty item.
     *
     * @throws java.util.MissingResourceException if the key is missing
     */
    public static String[] getStringArrayRC(String key, ResourceBundle rc) {
        return split(rc.getString(key));
    }

    /**
     * Splits s at each '|' and trims the items. "a | b|c" gives {"a", "b", "c"}.
     */
    private static String[] split(String s) {
        List<String> items = new ArrayList<String>();
        int start = 0;
        int i;
        while ((i = s.indexOf(SEPARATOR, start)) >= 0) {
            items.add(s.substring(start, i).trim());
            start = i + 1;
        }
        items.add(s.substring(start).trim());
        return items.toArray(new String[0]);
    }
}
