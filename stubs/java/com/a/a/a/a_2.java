/*
 * Stand-in for the colour generator of a small drawable library, kept under the shortened name
 * the app's code calls it by (no registry here serves that library under this name). It picks a
 * colour from a fixed palette for a key, the same colour for the same key every time. Only the
 * members the app calls: the palette b (material colours) and a(key).
 */
package com.a.a.a;

import java.util.Arrays;
import java.util.List;

public class a_2 {

    /** A generator over the material design palette. */
    public static final a_2 b = new a_2(Arrays.asList(
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd,
            0xff7986cb, 0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1,
            0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
            0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f,
            0xff90a4ae));

    private final List<Integer> colors;

    private a_2(List<Integer> colors) {
        this.colors = colors;
    }

    /** The palette colour for key, chosen by its hash code. */
    public int a(Object key) {
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
