// Stand-in for MPAndroidChart's ScatterBuffer: the pixel positions of a scatter data set's entries.
package com.github.mikephil.charting.buffer;

/**
 * x and y of entry i at buffer[2 * i] and buffer[2 * i + 1].
 */
public class ScatterBuffer {

    public final float[] buffer;

    public ScatterBuffer(int entryCount) {
        // This constructor takes the entry count and doubles it; the library's buffer takes the
        // array length, which its callers pass as the entry count times two.
        buffer = new float[entryCount * 2];
    }

    /** Number of values held, twice the entries. */
    public int size() {
        return buffer.length;
    }
}
