package beldetia.common.util;

import java.util.Arrays;

/**
 * Replacement of the core library's growable int array, which cannot be had.
 */
public class IntVector {
    private int[] data = new int[16];
    private int size;

    public void add(int v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = v;
    }

    /** @throws ArrayIndexOutOfBoundsException if i is not below size() */
    public int get(int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public void set(int i, int v) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        data[i] = v;
    }

    public int size() {
        return size;
    }

    /** Cuts or extends to n elements; new elements are 0. */
    public void setSize(int n) {
        if (n > data.length) {
            data = Arrays.copyOf(data, n);
        }
        if (n > size) {
            Arrays.fill(data, size, n, 0);
        }
        size = n;
    }

    public void removeAll() {
        size = 0;
    }
}
