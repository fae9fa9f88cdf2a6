/*
 * Holds the Margin value type, four fixed side widths that MigLayoutBuilder.margin(Margin) reads
 * to build its insets constraint.
 */
package com.renrilin.swt.layout;

/**
 * Values shared by the layout builders.
 */
public class LayoutData {

    public static class Margin {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Margin(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
