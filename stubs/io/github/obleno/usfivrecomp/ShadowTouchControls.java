/*
 * Records the last arguments of TouchControls' two native calls in static fields for the tests to
 * read.
 */
package io.github.obleno.usfivrecomp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowView;

/**
 * Stand-in for the game's native library, which is not rebuilt: it takes the two JNI calls of
 * TouchControls and records what the game was last sent.
 */
@Implements(TouchControls.class)
public class ShadowTouchControls extends ShadowView {

    static Boolean enabled;
    static int buttons;
    static float lx, ly, lt, rt;

    @Implementation
    protected static void nativeSetEnabled(boolean on) {
        enabled = on;
    }

    @Implementation
    protected static void nativeSetState(int mask, float x, float y, float left, float right) {
        buttons = mask;
        lx = x;
        ly = y;
        lt = left;
        rt = right;
    }

    @Resetter
    public static void clear() {
        enabled = null;
        buttons = 0;
        lx = ly = lt = rt = 0;
    }
}
