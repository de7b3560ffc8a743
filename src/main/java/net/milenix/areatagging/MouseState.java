/*
 * Pointer positions relative to the tags, each paired with the cursor shown for it: move over the
 * selected tag, a resize cursor per corner, the default cursor otherwise.
 */
package net.milenix.areatagging;

import java.awt.Cursor;

public enum MouseState {
    OVER_ACTIVE(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)),
    OVER_INACTIVE(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)),
    OUTSIDE(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)),
    NW(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR)),
    NE(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR)),
    SW(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR)),
    SE(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));

    private final Cursor cursor;

    MouseState(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
