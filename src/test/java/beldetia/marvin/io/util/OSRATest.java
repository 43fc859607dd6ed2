/*
 * Renders a molecule to PNG without its embedded source, checks that the normal importer finds
 * nothing in it, then reads it with osra both directly and through a local image import server
 * whose URL is passed as an importer option. Counting only heavy atoms keeps the check independent
 * of hydrogens.
 */
package beldetia.marvin.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.services.imageimport.ImageImportServer;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;
import org.openscience.cdk.interfaces.IAtom;

/**
 * osra recognizes a rendered PNG that carries no source, directly and through the image
 * import service option. Skipped when osra is not installed.
 */
public class OSRATest {

    private static int heavyAtoms(Molecule m) {
        int n = 0;
        for (IAtom a : m.getAtomContainer().atoms()) {
            n += a.getAtomicNumber() > 1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void recognizesAPngWithoutSource() throws Exception {
        Assume.assumeTrue(OSRA.isAvailable());
        byte[] png = MolExporter.exportToBinFormat(
                MolImporter.importMol("CC(=O)Nc1ccc(O)cc1", "smiles"), "png:scale=30,nosource");
        assertNull(MolImporter.importMol(png));
        Molecule m = MolImporter.importMol(OSRA.readSDFFromStream(new ByteArrayInputStream(png)));
        // The SMILES has 11 heavy atoms.
        assertEquals(11, heavyAtoms(m));

        File f = File.createTempFile("osratest", ".png");
        ImageImportServer server = ImageImportServer.start(0);
        // The server is stopped and the temporary file deleted even when an assertion fails.
        try {
            Files.write(f.toPath(), png);
            MolImporter imp = new MolImporter(f, "imageImportServiceURL=" + server.getURL());
            assertEquals(11, heavyAtoms(imp.read()));
            imp.close();
        } finally {
            server.stop();
            f.delete();
        }
    }
}
