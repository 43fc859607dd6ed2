/*
 * Checks that getStringArrayRC splits a bundle value at '|' into trimmed items, using an in-memory
 * bundle and the shipped GResources bundle.
 */
package beldetia.marvin.util.text;

import static org.junit.Assert.assertArrayEquals;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import org.junit.Test;

public class MStringTokenizerTest {

    /**
     * An anonymous ListResourceBundle holding the single key "k" lets the splitting be tested
     * without resource files.
     */
    private static ResourceBundle bundle(final String value) {
        return new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"k", value}};
            }
        };
    }

    /** Items are split at '|', trimmed, and may contain spaces; empty items are kept. */
    @Test
    public void splitsAtBarAndTrims() {
        // Spaces around each bar are trimmed, while spaces inside an item are kept.
        assertArrayEquals(new String[] {"All", "Hetero and terminal", "Hetero", "Off"},
                MStringTokenizer.getStringArrayRC("k", bundle("All| Hetero and terminal |Hetero|Off")));
        // A value with no bar gives one item.
        assertArrayEquals(new String[] {"single"}, MStringTokenizer.getStringArrayRC("k", bundle("single")));
        // Two adjacent bars give an empty string item rather than dropping it.
        assertArrayEquals(new String[] {"a", "", "b"}, MStringTokenizer.getStringArrayRC("k", bundle("a||b")));
    }

    /** The bundle shipped for the panels has the four implicit-H labels. */
    @Test
    public void shippedImplicitHLabels() {
        // The real bundle is loaded from the classpath; getBundle throws MissingResourceException
        // if it is absent.
        ResourceBundle rc = ResourceBundle.getBundle("beldetia.marvin.common.swing.resources.GResources");
        org.junit.Assert.assertEquals(4, MStringTokenizer.getStringArrayRC("implicitHLabels", rc).length);
    }
}
