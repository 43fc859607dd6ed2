/*
 * Checks how SaveImageTool derives the format, the target file and transparency from the chosen
 * file name and the file filter's extension.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

public class SaveImageToolTest {

    /** A known image extension decides the format; otherwise the filter's extension is added. */
    @Test
    public void formatFromExtensionOrFilter() {
        // The initial "jpg" is normalized to the format name "jpeg".
        SaveImageTool t = new SaveImageTool(null, "jpg");
        assertEquals("jpeg", t.getFormat());
        // The known extension ".SVG", matched without regard to case, wins over the png filter,
        // and the file is kept as given.
        t.choose(new File("a.SVG"), "png");
        assertEquals("svg", t.getFormat());
        assertEquals(new File("a.SVG"), t.getImageFile());
        assertTrue(t.isTransparent());
        // "b" is no image extension, so the filter's jpeg is used and ".jpg" is appended to the
        // name, giving "a.b.jpg".
        t.choose(new File("a.b"), "jpeg");
        assertEquals("jpeg", t.getFormat());
        assertEquals(new File("a.b.jpg"), t.getImageFile());
        assertFalse(t.isTransparent());
    }
}
