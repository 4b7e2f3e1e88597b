/*
 * Drives MainActivity under Robolectric with built touch events and checks what the controls sent
 * to the game through the static fields of ShadowTouchControls: button bits, d-pad axes, triggers
 * and the enabled flag. Every coordinate is a screen pixel on the fixed landscape configuration,
 * so each one ties to the default control layout. Each test calls start() first, since controls is
 * set only there. The shadow's resetter clears the recorded values between tests.
 */
package io.github.obleno.usfivrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** What the controls do, through the app's activity on a 1920 x 1080 screen (s = 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MainActivityTest {

    private ActivityController<MainActivity> app;
    private TouchControls controls;

    private void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The content frame holds only the view given to setContentView, so child 0 is the
        // TouchControls.
        controls = (TouchControls) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Pointer i is at xy[2i], xy[2i + 1]; a pointer down or up acts on the last one. */
    private boolean touch(int action, float... xy) {
        // Each call lists every finger currently down, and the id of each finger is its index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The pointer index goes into the action bits. With two pointers, a pointer down or up
        // names index 1, the second finger.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The return value is whether the view consumed the event, which the hide test checks.
        return controls.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void startSendsStoredVisibility() {
        // commit() stores the value synchronously, so it is in place before the activity starts.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(TouchControls.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(TouchControls.KEY_VISIBLE, false).commit();
        start();
        // FALSE rather than null proves that a call was made.
        assertEquals(Boolean.FALSE, ShadowTouchControls.enabled);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsArtFadedByOpacityUntilHidden() {
        start();
        Bitmap shot = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        controls.draw(new Canvas(shot));
        // LP's art at 80 % opacity.
        assertEquals(204, Color.alpha(shot.getPixel(1435, 767)));
        // The top-left touch hides the controls. LP's pixel then becomes fully transparent, while
        // art is still drawn at (1815, 122), where a touch opens the settings dialog.
        touch(MotionEvent.ACTION_DOWN, 105, 122);
        // The bitmap keeps the last frame, so it is cleared before drawing again.
        shot.eraseColor(0);
        controls.draw(new Canvas(shot));
        assertEquals(0, shot.getPixel(1435, 767));
        assertTrue(Color.alpha(shot.getPixel(1815, 122)) > 0);
    }

    @Test
    public void buttonsSetTheirBitWhileHeldAndRoll() {
        start();
        touch(MotionEvent.ACTION_DOWN, 1435, 767);
        assertEquals(1 << 2, ShadowTouchControls.buttons);
        // The same finger slides from LP (bit 2) onto the next button, which switches to bit 3
        // without the finger lifting.
        touch(MotionEvent.ACTION_MOVE, 1620, 745);
        assertEquals(1 << 3, ShadowTouchControls.buttons);
        // The second finger adds bit 6, and lifting it leaves the first finger's bit alone.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1620, 745, 1815, 48);
        assertEquals(1 << 3 | 1 << 6, ShadowTouchControls.buttons);
        touch(MotionEvent.ACTION_POINTER_UP, 1620, 745, 1815, 48);
        assertEquals(1 << 3, ShadowTouchControls.buttons);
        touch(MotionEvent.ACTION_UP, 1620, 745);
        assertEquals(0, ShadowTouchControls.buttons);
    }

    @Test
    public void kicksHkAnd3kAreTriggers() {
        start();
        // Pressing HK gives a full right trigger, and 3K adds a full left trigger. Neither sets a
        // button bit. A cancel clears both triggers.
        touch(MotionEvent.ACTION_DOWN, 1783, 943);
        assertEquals(1f, ShadowTouchControls.rt, 0f);
        assertEquals(0f, ShadowTouchControls.lt, 0f);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1783, 943, 1815, 588);
        assertEquals(1f, ShadowTouchControls.lt, 0f);
        assertEquals(0, ShadowTouchControls.buttons);
        touch(MotionEvent.ACTION_CANCEL, 1783, 943, 1815, 588);
        assertEquals(0f, ShadowTouchControls.rt + ShadowTouchControls.lt, 0f);
    }

    @Test
    public void faSendsMediumPunchAndKick() {
        start();
        // One touch gives 1 << 1 | 1 << 3 = 10.
        touch(MotionEvent.ACTION_DOWN, 1615, 578);
        assertEquals(1 << 1 | 1 << 3, ShadowTouchControls.buttons);
    }

    @Test
    public void dpadSendsEightDirectionsAndNeutralCentre() {
        start();
        // ly grows downward, so a point left of and below the centre gives lx = -1 and ly = 1.
        touch(MotionEvent.ACTION_DOWN, 355, 845);
        assertEquals(1f, ShadowTouchControls.lx, 0f);
        assertEquals(0f, ShadowTouchControls.ly, 0f);
        touch(MotionEvent.ACTION_MOVE, 155, 945);
        assertEquals(-1f, ShadowTouchControls.lx, 0f);
        assertEquals(1f, ShadowTouchControls.ly, 0f);
        touch(MotionEvent.ACTION_MOVE, 255, 800);
        assertEquals(0f, ShadowTouchControls.ly, 0f);
        assertEquals(0f, ShadowTouchControls.lx, 0f);
    }

    @Test
    public void strayFingerPressesNothingAndCancelAndDetachReleaseAll() {
        start();
        // A finger that lands outside every control picks up nothing, even after it slides onto
        // LP.
        touch(MotionEvent.ACTION_DOWN, 960, 400);
        touch(MotionEvent.ACTION_MOVE, 1435, 767);
        assertEquals(0, ShadowTouchControls.buttons);
        touch(MotionEvent.ACTION_DOWN, 1435, 767);
        touch(MotionEvent.ACTION_CANCEL, 1435, 767);
        assertEquals(0, ShadowTouchControls.buttons);
        touch(MotionEvent.ACTION_DOWN, 1435, 767);
        // Tearing down the activity detaches the view, which releases the buttons still held.
        app.pause().stop().destroy();
        assertEquals(0, ShadowTouchControls.buttons);
    }

    @Test
    public void hideStoresAndPassesTouchesUntilShow() {
        start();
        touch(MotionEvent.ACTION_DOWN, 105, 122);
        assertEquals(Boolean.FALSE, ShadowTouchControls.enabled);
        assertFalse(app.get().getSharedPreferences(TouchControls.PREFS, Context.MODE_PRIVATE)
                .getBoolean(TouchControls.KEY_VISIBLE, true));
        // While the controls are hidden, the touch is not consumed and sets no bit.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 1435, 767));
        assertEquals(0, ShadowTouchControls.buttons);
        touch(MotionEvent.ACTION_DOWN, 105, 122);
        assertEquals(Boolean.TRUE, ShadowTouchControls.enabled);
        assertTrue(touch(MotionEvent.ACTION_DOWN, 1435, 767));
        assertEquals(1 << 2, ShadowTouchControls.buttons);
    }

    @Test
    public void menuReleasesAllAndSettingsRescaleTheControls() {
        start();
        touch(MotionEvent.ACTION_DOWN, 1435, 767);
        // A second finger on the menu opens the settings and releases LP, which the first finger
        // is still holding.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1435, 767, 1815, 122);
        assertEquals(0, ShadowTouchControls.buttons);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.custom holds the view given to setView. Child 0 is the slider layout, whose
        // children alternate label and slider, so child 1 is the Size slider.
        ViewGroup sliders = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((SeekBar) sliders.getChildAt(1)).setProgress(150);
        // Clearing the flag means the check below passes only if dismissing the dialog calls
        // applyPreferences.
        ShadowTouchControls.enabled = null;
        dialog.dismiss();
        // The dismiss listener is posted to the main looper, and idle() runs it.
        shadowOf(Looper.getMainLooper()).idle();
        // applyPreferences tells the game the visibility again.
        assertEquals(Boolean.TRUE, ShadowTouchControls.enabled);
        assertEquals(150, app.get().getSharedPreferences(TouchControls.PREFS, Context.MODE_PRIVATE)
                .getInt(TouchControls.KEY_SCALE, 100));
        // LP sits 485 x 313 from the bottom-right corner, which gives (1435, 767) at size 100. At
        // 150 the offset scales to (1192.5, 610.5), so the controls grow away from that corner.
        touch(MotionEvent.ACTION_DOWN, 1920 - 485 * 1.5f, 1080 - 313 * 1.5f);
        assertEquals(1 << 2, ShadowTouchControls.buttons);
    }
}
