/*
 * Mutable width and height pair whose toString gives the form 640x480.
 */
package com.obnetra.android.utilities;

public class QSize {
    public int mWidth, mHeight;

    public QSize(int x, int y) {
        mWidth = x;
        mHeight = y;
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(mWidth).append("x").append(mHeight);
        return b.toString();
    }
}
