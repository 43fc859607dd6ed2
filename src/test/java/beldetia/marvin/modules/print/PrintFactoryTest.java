/*
 * Tests how PrintFactory picks a print provider from a type code, and how MultiPageTable pages its
 * output. Types 0 and 1 give a SinglePageTable. Type 2 needs a serialized table, and other codes
 * throw InstantiationException. serialize makes the data for type 2: it fills a ViewPanel, writes
 * it in the background with TableSerializer and waits for the end event. Its file and molecule
 * count then go to the three-argument PrintFactory constructor.
 */
package beldetia.marvin.modules.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PrintFactoryTest {

    /**
     * Serializes a view panel of n molecules with TableSerializer and checks that "fileSaveEnd"
     * arrives on the event thread with the serializer, its file and the count.
     */
    static TableSerializer serialize(int n) throws Exception {
        List<Molecule> mols = new ArrayList<Molecule>();
        for (int i = 0; i < n; i++) {
            // Side chains of 0 to 3 carbons repeat every four molecules; for example i = 5 gives
            // "C1CCCCC1C".
            mols.add(MolImporter.importMol("C1CCCCC1" + "C".repeat(i % 4), "smiles"));
        }
        ViewPanel vp = new ViewPanel();
        vp.setMols(mols);
        TableSerializer ts = new TableSerializer(vp);
        // The queue hands the event from the firing thread to the test thread. Off the event
        // thread a marker string is queued instead, so the assertion message shows the cause.
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        ts.addListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                ((TableSerializer) evt.getSource()).removeListener(this); // removal while firing
                events.add(SwingUtilities.isEventDispatchThread() ? evt : "not on EDT");
            }
        });
        ts.saveViewPanelInBackground();
        // poll returns null if no event arrives within 30 seconds, and the instanceof check then
        // fails with "null" as its message.
        Object evt = events.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(evt), evt instanceof PropertyChangeEvent);
        assertEquals("fileSaveEnd", ((PropertyChangeEvent) evt).getPropertyName());
        // The event carries the serializer itself as its new value.
        assertSame(ts, ((PropertyChangeEvent) evt).getNewValue());
        assertEquals(n, ts.getMolCount());
        assertTrue(ts.getFile().length() > 0);
        return ts;
    }

    @Test
    public void providerTypes() throws Exception {
        PrintProvider single = new PrintFactory(null).createPrintProvider(0);
        assertTrue(single instanceof SinglePageTable);
        assertFalse(single.isMultiPageSupported());
        // The printing system may ask for the one page more than once.
        ViewPanel vp = new ViewPanel();
        vp.setMols(List.of(MolImporter.importMol("CCO", "smiles")));
        vp.setSize(300, 200);
        PrintProvider view = new PrintFactory(vp).createPrintProvider(0);
        Graphics g = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).getGraphics();
        PageFormat pf = new PageFormat();
        assertEquals(Printable.PAGE_EXISTS, view.print(g, pf, 0));
        assertEquals(Printable.PAGE_EXISTS, view.print(g, pf, 0));
        // Index 1 is past the only page.
        assertEquals(Printable.NO_SUCH_PAGE, view.print(g, pf, 1));
        assertTrue(new PrintFactory(null).createPrintProvider(1) instanceof SinglePageTable);
        try {
            new PrintFactory(null).createPrintProvider(7);
            fail();
        } catch (InstantiationException ex) {
            assertEquals("Unknown print type: 7", ex.getMessage());
        }
        try {
            new PrintFactory(null).createPrintProvider(2); // no serialized table
            fail();
        } catch (InstantiationException ex) {
            // expected
        }
        // serialize(2) writes a real file, and the count 2 passed with it matches what was
        // written.
        PrintProvider multi = new PrintFactory(null, serialize(2).getFile(), 2).createPrintProvider(2);
        assertTrue(multi instanceof MultiPageTable);
        assertTrue(multi.isMultiPageSupported());
    }

    /** 30 molecules at 12 per page make 3 pages; paging state follows the last printed page. */
    @Test
    public void pagingOfThirtyMolecules() throws Exception {
        TableSerializer ts = serialize(30);
        MultiPageTable t = (MultiPageTable) new PrintFactory(null, ts.getFile(), ts.getMolCount()).createPrintProvider(2);
        // 30 molecules at 12 per page need ceil(30 / 12) = 3 pages.
        assertEquals(3, t.getPageCount());
        // No page has been printed yet, so isFirstPage is still false.
        assertFalse(t.isFirstPage());
        assertTrue(t.hasMorePages());

        PageFormat pf = new PageFormat();
        // Sizing the image to the imageable area gives the page drawing room to fit.
        BufferedImage img = new BufferedImage((int) pf.getImageableWidth(), (int) pf.getImageableHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        assertEquals(Printable.PAGE_EXISTS, t.print(g, pf, 0));
        assertTrue(t.isFirstPage());
        assertTrue(t.hasMorePages());
        assertEquals(Printable.PAGE_EXISTS, t.print(g, pf, 1));
        assertFalse(t.isFirstPage());
        assertTrue(t.hasMorePages());
        // last page holds molecules 25..30 in the first two rows only
        assertEquals(Printable.PAGE_EXISTS, t.print(g, pf, 2));
        assertFalse(t.hasMorePages());
        // Index 3 is past the last page, and the paging state stays at the last page.
        assertEquals(Printable.NO_SUCH_PAGE, t.print(g, pf, 3));
        assertFalse(t.hasMorePages());
        // back to the first page
        assertEquals(Printable.PAGE_EXISTS, t.print(g, pf, 0));
        assertTrue(t.isFirstPage());
        assertTrue(t.hasMorePages());
        g.dispose();
    }
}
