/*
 * Checks IntRange's parsing of comma lists where "-3" means 1..3 and "9-" runs open until capped,
 * and that malformed text throws NumberFormatException.
 */
package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Test;

public class IntRangeTest {

    @Test
    public void syntaxWithOpenEndsAndOverlaps() {
        IntRange r = new IntRange("5, -3, 4-7, 9-");
        // Before any cap, the open end "9-" makes the size Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, r.size());
        assertTrue(r.contains(1000));
        // A cap of 10 cuts "9-" to 9..10, so 3+4+2 gives 9 values.
        r.setMaxCount(10);
        // 1..3, 4..7 (5 inside), 9..10
        assertEquals(9, r.size());
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 9, 10}, r.toArray());
        assertFalse(r.contains(8));
        assertFalse(r.contains(11));
        assertFalse(r.contains(0));
    }

    @Test
    public void badInputThrows() {
        // Rejected cases include reversed bounds, zero, empty items and decimals.
        for (String s : new String[] {"", "a", "-", "7-4", "0", "1,,2", "1-2-3", "3.5"}) {
            try {
                new IntRange(s);
                fail("accepted \"" + s + "\"");
            } catch (NumberFormatException expected) {
            }
        }
    }
}
