package beldetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of the core library's integer range, which cannot be had: a set of 1-based
 * record numbers written as comma-separated items, for example "5, -3, 4-7, 2-":
 * <ul>
 * <li>{@code n}: the number n;</li>
 * <li>{@code a-b}: a to b inclusive (a &lt;= b);</li>
 * <li>{@code -b}: 1 to b;</li>
 * <li>{@code a-}: a to the maximum count (open end).</li>
 * </ul>
 * Blanks around items and numbers are ignored. Numbers are at least 1. The maximum count
 * ({@link #setMaxCount}) caps every item; until it is set the open end is unbounded.
 */
public class IntRange {
    private final List<int[]> items = new ArrayList<>();
    private int maxCount = Integer.MAX_VALUE;

    /**
     * Parses the range text.
     *
     * @throws NumberFormatException if the text is empty or an item is malformed, below 1 or
     *         reversed
     */
    public IntRange(String s) {
        for (String item : s.split(",", -1)) {
            String t = item.trim();
            int dash = t.indexOf('-');
            int from;
            int to;
            if (dash < 0) {
                from = to = parse(t);
            } else {
                String a = t.substring(0, dash).trim();
                String b = t.substring(dash + 1).trim();
                if (a.isEmpty() && b.isEmpty()) {
                    throw new NumberFormatException("Empty range: \"" + t + "\"");
                }
                from = a.isEmpty() ? 1 : parse(a);
                to = b.isEmpty() ? Integer.MAX_VALUE : parse(b);
            }
            if (from > to) {
                throw new NumberFormatException("Reversed range: \"" + t + "\"");
            }
            items.add(new int[] {from, to});
        }
    }

    private static int parse(String t) {
        int v = Integer.parseInt(t);
        if (v < 1) {
            throw new NumberFormatException("Record numbers start at 1: \"" + t + "\"");
        }
        return v;
    }

    /** Caps the range at n, so an open end reaches n. */
    public void setMaxCount(int n) {
        maxCount = n;
    }

    /** True if the 1-based number i is in the range. */
    public boolean contains(int i) {
        if (i < 1 || i > maxCount) {
            return false;
        }
        for (int[] r : items) {
            if (i >= r[0] && i <= r[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The count of distinct numbers in the range (overlaps counted once); Integer.MAX_VALUE
     * while an open end has no maximum count.
     */
    public int size() {
        if (isUnbounded()) {
            return Integer.MAX_VALUE;
        }
        long n = 0;
        long last = 0;
        for (int[] r : sorted()) {
            long from = Math.max(r[0], last + 1);
            long to = Math.min(r[1], maxCount);
            if (to >= from) {
                n += to - from + 1;
                last = to;
            }
        }
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    /**
     * The numbers of the range, ascending.
     *
     * @throws IllegalStateException if an open end has no maximum count
     */
    public int[] toArray() {
        if (isUnbounded()) {
            throw new IllegalStateException("Open range without maximum count");
        }
        int[] a = new int[size()];
        int k = 0;
        int last = 0;
        for (int[] r : sorted()) {
            for (long i = Math.max(r[0], last + 1); i <= Math.min(r[1], maxCount); i++) {
                a[k++] = (int) i;
                last = (int) i;
            }
        }
        return a;
    }

    private boolean isUnbounded() {
        if (maxCount < Integer.MAX_VALUE) {
            return false;
        }
        for (int[] r : items) {
            if (r[1] == Integer.MAX_VALUE) {
                return true;
            }
        }
        return false;
    }

    private List<int[]> sorted() {
        List<int[]> l = new ArrayList<>(items);
        l.sort((x, y) -> Integer.compare(x[0], y[0]));
        return l;
    }
}
