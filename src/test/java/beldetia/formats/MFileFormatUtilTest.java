/*
 * Checks the static lookups of MFileFormatUtil with no GUI. The first test asks findFormats for
 * format lists by a bit mask, and by a name alone when both masks are zero. The second test checks
 * how file names, extensions and the "file{format:options}" and "format:options" strings are split
 * and mapped to format names.
 */
package beldetia.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Format lookup by flags, name and extension, and the option syntax.
 */
public class MFileFormatUtilTest {

    /**
     * Collects the format names in array order, so equality checks below also check the order.
     */
    private static List<String> names(MFileFormat[] f) {
        List<String> l = new ArrayList<>();
        for (MFileFormat x : f) {
            l.add(x.getName());
        }
        return l;
    }

    @Test
    public void findFormatsAnswersTheChooserCalls() {
        // save a molecule (LoadSave), save several reactions, open, default save format
        List<String> save = names(MFileFormatUtil.findFormats(null, 0x21, 0x21 | 0x180));
        assertTrue(save.containsAll(List.of("mrv", "mol", "sdf", "smiles", "xyz", "png", "pdf")));
        assertFalse(save.contains("rxn") || save.contains("name") || save.contains("gzip"));
        assertEquals(List.of("mrv", "smiles", "cxsmiles", "smarts", "cxsmarts"),
                names(MFileFormatUtil.findFormats(null, 0x841, 0x841 | 0x180)));
        List<String> open = names(MFileFormatUtil.findFormats(null, 2, 2 | 0x180));
        assertTrue(open.containsAll(List.of("mrv", "rxn", "xyz", "png", "svg")));
        assertFalse(open.contains("gzip") || open.contains("smarts") || open.contains("pdf"));
        assertEquals(17, MFileFormatUtil.findFormats(null, 1, 1 | 0x180).length);
        // The name lookup ignores case and maps the "JPG" alias to the single format "jpeg".
        assertEquals(List.of("jpeg"), names(MFileFormatUtil.findFormats("JPG", 0, 0)));
        assertTrue(MFileFormat.SDF.isFlagSet(6144L));
        assertFalse(MFileFormat.MOL.isFlagSet(6144L));
    }

    @Test
    public void namesExtensionsAndOptions() {
        // The mapping ignores case and accepts the short ".SD" form, while an extension with no
        // structure format, such as ".txt", gives null.
        assertEquals("sdf", MFileFormatUtil.getMostLikelyMolFormat(".SD"));
        assertEquals("gzip", MFileFormatUtil.getMostLikelyMolFormat(".gz"));
        assertNull(MFileFormatUtil.getMostLikelyMolFormat(".txt"));
        // Only the text after the last dot is kept, lowercased, so a double extension gives "gz",
        // not "sdf.gz".
        assertEquals("gz", MFileFormatUtil.getFileExtensionLC("/d/x.SDF.Gz"));
        // A dot in a folder name does not count, so a name without a dot gives null.
        assertNull(MFileFormatUtil.getFileExtensionLC("/d.x/name"));
        assertArrayEquals(new String[] {"a.txt", "smiles:opts"},
                MFileFormatUtil.splitFileAndOptions("a.txt{smiles:opts}"));
        assertArrayEquals(new String[] {"a.txt", null}, MFileFormatUtil.splitFileAndOptions("a.txt"));
        assertArrayEquals(new String[] {"png", "w=4,h=3"},
                MFileFormatUtil.splitFormatAndOptions("png:w=4,h=3"));
        assertArrayEquals(new String[] {"mol", null}, MFileFormatUtil.splitFormatAndOptions("mol"));
        // The cxsmi extension names a format without the braces holding any format, even when they
        // are empty; a plain sdf name gives null.
        assertEquals("cxsmiles", MFileFormatUtil.getUnguessableFormat("x.cxsmi{}"));
        assertNull(MFileFormatUtil.getUnguessableFormat("x.sdf"));
        assertTrue(MFileFormatUtil.isSubFormatOf("cxsmiles", "smiles"));
        // Options after the colon are ignored, and a null parent is never matched.
        assertTrue(MFileFormatUtil.isSubFormatOf("sdf:opts", "sdf"));
        assertFalse(MFileFormatUtil.isSubFormatOf("smiles", null));
    }
}
