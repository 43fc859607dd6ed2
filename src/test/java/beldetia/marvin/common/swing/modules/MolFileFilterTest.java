/*
 * Checks the file-chooser filter built from one format or from the all-structures name: its format
 * name, completing extension, description text and which files it accepts.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MFileFormat;
import java.io.File;
import org.junit.Test;

public class MolFileFilterTest {

    /** A format filter: description lists the extensions, the first one completes names. */
    @Test
    public void formatFilter() {
        MolFileFilter f = new MolFileFilter(MFileFormat.SDF);
        String[] ext = MFileFormat.SDF.getExtensions();
        assertEquals("sdf", f.getFormat());
        assertEquals(ext[0], f.getExtension());
        // The expected text is the format description, then every extension in brackets and comma
        // separated; extensions "a" and "b" would give "D (*.a, *.b)".
        StringBuilder d = new StringBuilder(MFileFormat.SDF.getDescription()).append(" (");
        for (int i = 0; i < ext.length; i++) {
            d.append(i > 0 ? ", " : "").append("*.").append(ext[i]);
        }
        assertEquals(d.append(')').toString(), f.getDescription());
        // An upper-case extension still matches.
        assertTrue(f.accept(new File("a.SDF")));
        assertFalse(f.accept(new File("a.mol")));
        // A directory is accepted whatever its name.
        assertTrue(f.accept(new File(System.getProperty("java.io.tmpdir"))));
        // The gzip filter matches on the final ".gz", so a doubled extension passes.
        assertTrue(new MolFileFilter(MFileFormat.GZIP).accept(new File("x.sdf.gz")));
    }

    /** The all-structures filter accepts the extensions of every importable format only. */
    @Test
    public void allStructureFiles() {
        MolFileFilter f = new MolFileFilter("ALL_STRUCTURE_FILES");
        assertEquals("ALL_STRUCTURE_FILES", f.getFormat());
        assertNull(f.getExtension());
        assertTrue(f.accept(new File("a.mol")));
        assertTrue(f.accept(new File("b.mrv")));
        assertFalse(f.accept(new File("c.docx")));
        assertFalse(f.accept(new File("d.emf"))); // export only
    }

    /**
     * A name that is neither a format nor the all-structures constant is rejected at construction.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownFilterName() {
        new MolFileFilter("SOMETHING");
    }
}
