package com.solnorix.swipemenulistview;

/**
 * Axis a touch gesture has been locked to.
 */
public enum MoveDir {
    NONE, X, Y
}
