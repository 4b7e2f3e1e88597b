/*
 * Draws a touch fighting-game pad over the screen and turns multitouch into one gamepad state that
 * is sent to native code. When a finger goes down it is given a button, the d-pad, or an inert
 * marker. Every later event rebuilds that per-pointer map and hit-tests button fingers again, so a
 * finger can slide from one button to another. publish then folds the held buttons into a bitmask
 * plus d-pad and trigger values. Visibility, scale and opacity are read from SharedPreferences on
 * each draw and touch, and while hidden only the HIDE and MENU pills are drawn and respond.
 */
package io.github.obleno.usfivrecomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class TouchControls extends View {

    /**
     * Called on the MENU pill's touch-down, after every held input has been released.
     */
    interface SettingsListener { void onOpenSettings(); }

    // Ids below 100 are SDL gamepad button bits; ids from 100 up are handled by this view.
    static final int BTN_A         = 0;
    static final int BTN_B         = 1;
    static final int BTN_X         = 2;
    static final int BTN_Y         = 3;
    static final int BTN_BACK      = 4;
    static final int BTN_START     = 6;
    static final int BTN_LB        = 9;
    static final int BTN_RB        = 10;
    /**
     * In publish, RT and LT become trigger values of 0 or 1, FA sets the B and Y bits together,
     * and SETTINGS and HIDE send nothing.
     */
    static final int BTN_RT        = 100;
    static final int BTN_LT        = 101;
    static final int BTN_FA        = 102;
    static final int BTN_SETTINGS  = 103;
    static final int BTN_HIDE      = 104;

    static final String PREFS      = "controls";
    static final String KEY_VISIBLE = "visible";
    static final String KEY_SCALE   = "scale";    // percent
    static final String KEY_OPACITY = "opacity";  // percent
    static final String KEY_FILL    = "fill_screen";

    /**
     * nativeSetState receives the button bitmask, the d-pad direction as floats of -1, 0 or 1, and
     * triggers of 0 or 1.
     */
    native static void nativeSetEnabled(boolean enabled);
    native static void nativeSetState(int buttons, float lx, float ly, float lt, float rt);

    /**
     * Sentinels compared by identity in the pointer map: DPAD marks a finger that started on the
     * d-pad, and NOTHING marks a finger that stays inert until it lifts.
     */
    private static final Object DPAD = new Object();
    private static final Object NOTHING = new Object();

    /**
     * Art 0 means the button is drawn as a text pill; for pills r is the half height, and for
     * round buttons it is the radius.
     */
    private static final class Button {
        final int id;
        final String label;
        final int art;
        Bitmap bitmap;
        float cx, cy, r;
        float halfWidth;

        Button(int id, String label, int art) {
            this.id = id;
            this.label = label;
            this.art = art;
        }

        /**
         * Pills test a rectangle grown by slop on every side, while round buttons test a circle of
         * radius r + slop; with r = 88 and slop 13.2, a touch up to 101.2 from the centre hits.
         */
        boolean contains(float x, float y, float slop) {
            if (art == 0) return Math.abs(x - cx) <= halfWidth + slop
                    && Math.abs(y - cy) <= r + slop;
            float dx = x - cx, dy = y - cy;
            float limit = r + slop;
            return dx * dx + dy * dy <= limit * limit;
        }
    }

    /**
     * Order matters: hitTest keeps the earlier button when distances tie, and onDraw draws in this
     * order.
     */
    private final Button[] buttons = {
        new Button(BTN_X, "LP", R.drawable.touch_lp),
        new Button(BTN_Y, "MP", R.drawable.touch_mp),
        new Button(BTN_RB, "HP", R.drawable.touch_hp),
        new Button(BTN_A, "LK", R.drawable.touch_lk),
        new Button(BTN_B, "MK", R.drawable.touch_mk),
        new Button(BTN_RT, "HK", R.drawable.touch_hk),
        new Button(BTN_LB, "3P", R.drawable.touch_3p),
        new Button(BTN_LT, "3K", R.drawable.touch_3k),
        new Button(BTN_FA, "FA", R.drawable.touch_fa),
        new Button(BTN_BACK, "BACK", 0),
        new Button(BTN_START, "START", 0),
        new Button(BTN_HIDE, "HIDE", 0),
        new Button(BTN_SETTINGS, "MENU", 0),
    };

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint art = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Multiplying by white leaves the colours as they are, and the added offset warms and
     * brightens the art of a pressed button.
     */
    private final LightingColorFilter pressedFilter = new LightingColorFilter(0xFFFFFFFF, 0x00483000);
    private final RectF rect = new RectF();

    private Bitmap dpadArt;
    private float dpadX, dpadY, dpadR;
    /**
     * Current snapped d-pad direction, each component -1, 0 or 1, which onDraw and publish both
     * read.
     */
    private int dpadDx, dpadDy;

    /**
     * Pointer id to Button, DPAD or NOTHING; onTouchEvent replaces its contents on every event.
     */
    private final SparseArray<Object> pointers = new SparseArray<>();
    private final SharedPreferences prefs;
    private SettingsListener settingsListener;
    /**
     * Cached by publish so that isDown can show the triggers as pressed without scanning the
     * pointers.
     */
    private boolean rtPressed;
    private boolean ltPressed;
    private int pressed;

    void setSettingsListener(SettingsListener listener) { settingsListener = listener; }

    /**
     * Drops held inputs so nothing stays pressed across a toggle, and relayouts so a new scale
     * takes effect.
     */
    void applyPreferences() {
        boolean visible = prefs.getBoolean(KEY_VISIBLE, true);
        nativeSetEnabled(visible);
        releaseAll();
        requestLayout();
        invalidate();
    }

    private float scale() {
        return prefs.getInt(KEY_SCALE, 100) / 100f;
    }

    private int alpha() {
        // Maps a 0–100 percent to 0–255 alpha; the default 80 gives 204.
        return Math.round(prefs.getInt(KEY_OPACITY, 80) * 2.55f);
    }

    public TouchControls(Context context) {
        super(context);
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Keeps resource bitmaps at their stored pixel size, since each one is drawn stretched
        // into its layout rectangle anyway.
        opts.inScaled = false;
        for (Button b : buttons)
            if (b.art != 0) b.bitmap = BitmapFactory.decodeResource(getResources(), b.art, opts);
        dpadArt = BitmapFactory.decodeResource(getResources(), R.drawable.touch_dpad, opts);
        ring.setStyle(Paint.Style.STROKE);
        text.setColor(0xFFF6EFE6);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(getResources().getFont(R.font.anton));
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutButtons(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout runs here as well as on size change, so the requestLayout from applyPreferences
        // picks up a new scale even when the size has not changed.
        layoutButtons(r - l, b - t);
    }

    private void layoutButtons(int w, int h) {
        // Positions are measured from the bottom right on a 1080-pixel reference for the shorter
        // side; at 1920×1080 and 100% scale, s = 1 and LP sits at (1435, 767) with radius 88.
        float s = Math.min(w, h) / 1080f * scale();
        float faceR = s * 88f;
        float macroR = s * 56f;
        float bx = 485f * s;
        float mx = 300f * s;
        float rx = 115f * s;
        float dyB = s * 22f;
        float dyR = s * 8f;
        float punch = h - 335f * s;
        float kick = h - 145f * s;
        float xB = w - bx;
        float xM = w - mx;
        float xR = w - rx;
        place(BTN_X, xB, punch + dyB, faceR);
        place(BTN_Y, xM, punch, faceR);
        place(BTN_RB, xR, punch + dyR, faceR);
        // The kick row is shifted 22 units left of the punch row above it.
        place(BTN_A, xB - s * 22f, kick + dyB, faceR);
        place(BTN_B, xM - s * 22f, kick, faceR);
        place(BTN_RT, xR - s * 22f, kick + dyR, faceR);
        place(BTN_LB, w - 500f * s, h - s * 492f, macroR);
        place(BTN_FA, w - 305f * s, h - 502f * s, macroR);
        place(BTN_LT, w - s * 105f, h - 492f * s, macroR);
        dpadX = 255f * s;
        dpadY = h - 235f * s;
        dpadR = 190f * s;
        // Pills ignore the user scale.
        float chrome = Math.min(w, h) / 1080f;
        float chromeHalfHeight = chrome * 29f;
        float chromeHalfWidth = chrome * 85f;
        // At 1080 pixels high, each pill is 170 by 58 and sits inset 105 from the side edge.
        float chromeX = chrome * 105f;
        float chromeY = chrome * 48f;
        float chromeLowerY = chrome * 122f;
        placePill(BTN_BACK, chromeX, chromeY, chromeHalfWidth, chromeHalfHeight);
        placePill(BTN_HIDE, chromeX, chromeLowerY, chromeHalfWidth, chromeHalfHeight);
        placePill(BTN_START, w - chromeX, chromeY, chromeHalfWidth, chromeHalfHeight);
        placePill(BTN_SETTINGS, w - chromeX, chromeLowerY, chromeHalfWidth, chromeHalfHeight);
    }

    private Button find(int id) {
        for (Button b : buttons) if (b.id == id) return b;
        return null;
    }

    private void place(int id, float x, float y, float radius) {
        Button b = find(id);
        b.cx = x;
        b.cy = y;
        b.r = radius;
    }

    private void placePill(int id, float x, float y, float hw, float hh) {
        Button b = find(id);
        b.cx = x;
        b.cy = y;
        b.r = hh;
        b.halfWidth = hw;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pills are drawn first; when hidden only MENU and HIDE remain, with HIDE relabelled SHOW
        // and alpha capped at 70.
        boolean visible = prefs.getBoolean(KEY_VISIBLE, true);
        int a = alpha();
        for (Button b : buttons) {
            if (b.art != 0) continue;
            if (visible || b.id == BTN_SETTINGS || b.id == BTN_HIDE)
                drawPill(canvas, b, b.id == BTN_HIDE && !visible ? "SHOW" : b.label,
                        visible ? a : Math.min(a, 70));
        }
        if (!visible) return;
        art.setAlpha(a);
        art.setColorFilter(null);
        rect.set(dpadX - dpadR, dpadY - dpadR, dpadX + dpadR, dpadY + dpadR);
        canvas.drawBitmap(dpadArt, null, rect, art);
        // The glow sits 62% of the radius out along the normalised direction, so diagonals land on
        // the same circle; diagonal glows are smaller (0.34 against 0.42).
        if (dpadDx != 0 || dpadDy != 0) {
            float len = (float) Math.hypot(dpadDx, dpadDy);
            float gx = dpadX + dpadDx / len * dpadR * 0.62f;
            float gy = dpadY + dpadDy / len * dpadR * 0.62f;
            float gr = dpadR * (dpadDx != 0 && dpadDy != 0 ? 0.34f : 0.42f);
            glow.setShader(new RadialGradient(gx, gy, gr,
                    new int[] { 0xE6FFD84A, 0xB0F7931E, 0x00D93A12 },
                    new float[] { 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            glow.setAlpha(Math.min(255, a + 40));
            canvas.drawCircle(gx, gy, gr, glow);
        }
        for (Button b : buttons) {
            if (b.art == 0) continue;
            boolean down = isDown(b.id);
            // A pressed button shrinks by 7%, becomes brighter, and gets the warm filter.
            float draw = b.r * (down ? 0.93f : 1f);
            art.setAlpha(down ? Math.min(255, a + 60) : a);
            art.setColorFilter(down ? pressedFilter : null);
            rect.set(b.cx - draw, b.cy - draw, b.cx + draw, b.cy + draw);
            canvas.drawBitmap(b.bitmap, null, rect, art);
        }
    }

    private void drawPill(Canvas canvas, Button b, String label, int a) {
        boolean down = isDown(b.id);
        rect.set(b.cx - b.halfWidth, b.cy - b.r, b.cx + b.halfWidth, b.cy + b.r);
        fill.setColor(down ? 0xFFF7931E : 0xFF151012);
        fill.setAlpha(Math.min(255, a));
        canvas.drawRoundRect(rect, b.r, b.r, fill);
        ring.setColor(0xFFC41C1C);
        ring.setStrokeWidth(b.r * 0.12f);
        ring.setAlpha(a);
        canvas.drawRoundRect(rect, b.r, b.r, ring);
        text.setTextSize(b.r * 1.05f);
        text.setAlpha(Math.min(255, a + 40));
        // Moving the baseline down by 0.36 of the text size roughly centres the capitals
        // vertically in the pill.
        canvas.drawText(label, b.cx, b.cy + text.getTextSize() * 0.36f, text);
    }

    /**
     * Triggers use the state cached by publish, and the two toggle pills never show as pressed.
     */
    private boolean isDown(int id) {
        switch (id) {
            case BTN_RT: return rtPressed;
            case BTN_LT: return ltPressed;
            case BTN_FA: return holds(BTN_FA);
            case BTN_SETTINGS:
            case BTN_HIDE: return false;
            default: return holds(id);
        }
    }

    private boolean holds(int id) {
        for (int i = 0; i < pointers.size(); ++i) {
            Object o = pointers.valueAt(i);
            if (o instanceof Button && ((Button) o).id == id) return true;
        }
        return false;
    }

    private boolean onDpad(float x, float y) {
        // The d-pad takes touches out to 1.3 times its radius, but only when no button was hit
        // first.
        return Math.hypot(x - dpadX, y - dpadY) <= dpadR * 1.3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean visible = prefs.getBoolean(KEY_VISIBLE, true);
        int action = e.getActionMasked();
        int actionIndex = e.getActionIndex();
        // The new pointer's old entry is removed so the loop below treats it as fresh; ACTION_DOWN
        // also clears entries left by a gesture that never ended.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) pointers.clear();
            pointers.remove(e.getPointerId(actionIndex));
            float x = e.getX(actionIndex);
            float y = e.getY(actionIndex);
            Button hit = hitTest(x, y, null);
            // MENU and HIDE act only on press and return before the mapping loop, so they never
            // become held buttons.
            if (hit != null && hit.id == BTN_SETTINGS) {
                releaseAll();
                if (settingsListener != null) settingsListener.onOpenSettings();
                return true;
            }
            if (hit != null && hit.id == BTN_HIDE) {
                prefs.edit().putBoolean(KEY_VISIBLE, !visible).apply();
                applyPreferences();
                return true;
            }
            // While hidden, other touches are not consumed.
            if (!visible) return false;
            // A finger that misses every button and the d-pad is marked NOTHING, so sliding onto a
            // button later never presses it; a finger that hit a button gets no entry and is
            // hit-tested in the loop.
            if (hit == null && onDpad(x, y))
                pointers.put(e.getPointerId(actionIndex), DPAD);
            else if (hit == null)
                pointers.put(e.getPointerId(actionIndex), NOTHING);
        }
        if (!visible) return false;
        if (action == MotionEvent.ACTION_CANCEL) {
            releaseAll();
            return true;
        }
        // During an up event the lifted pointer is still counted in getPointerCount, so it is
        // skipped here.
        int liftedId = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                ? e.getPointerId(actionIndex) : -1;
        // The map is rebuilt from scratch, so pointers missing from this event drop out.
        SparseArray<Object> next = new SparseArray<>();
        int nx = 0, ny = 0;
        for (int i = 0; i < e.getPointerCount(); ++i) {
            int id = e.getPointerId(i);
            if (id == liftedId) continue;
            float x = e.getX(i), y = e.getY(i);
            Object current = pointers.get(id);
            if (current == DPAD) {
                next.put(id, DPAD);
                float dx = x - dpadX, dy = y - dpadY;
                // Inside 24% of the radius is a dead zone; if several fingers hold the d-pad, the
                // last one outside the dead zone sets the direction.
                if (Math.hypot(dx, dy) > dpadR * 0.24f) {
                    // Snap the angle to one of eight 45-degree sectors.
                    int dir = (int) Math.floor(((Math.toDegrees(Math.atan2(dy, dx)) + 360.0) + 22.5) / 45.0) % 8;
                    nx = new int[] { 1, 1, 0, -1, -1, -1, 0, 1 }[dir];
                    ny = new int[] { 0, 1, 1, 1, 0, -1, -1, -1 }[dir];
                }
                continue;
            }
            if (current == NOTHING) {
                next.put(id, NOTHING);
                continue;
            }
            // Only the finger that went down in this event may have no entry and still be
            // hit-tested; any other unmapped pointer becomes inert.
            if (current == null
                    && (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_DOWN)
                    && id == e.getPointerId(actionIndex)) {
                // The finger that just went down is hit-tested below.
            } else if (current == null) {
                next.put(id, NOTHING);
                continue;
            }
            // A held button keeps its finger under a slop of 0.5r, while other buttons need 0.15r;
            // sliding onto MENU or HIDE makes the finger inert.
            Button b = hitTest(x, y, current instanceof Button ? (Button) current : null);
            if (b == null || b.id == BTN_SETTINGS || b.id == BTN_HIDE)
                next.put(id, NOTHING);
            else
                next.put(id, b);
        }
        dpadDx = nx;
        dpadDy = ny;
        pointers.clear();
        for (int i = 0; i < next.size(); ++i)
            pointers.put(next.keyAt(i), next.valueAt(i));
        publish();
        invalidate();
        return true;
    }

    private Button hitTest(float x, float y, Button current) {
        // A held button keeps the finger within a wider slop.
        if (current != null && current.contains(x, y, current.r * 0.5f))
            return current;
        // Of all buttons that contain the point, the one whose centre is closest wins.
        Button best = null;
        float bestDist = Float.MAX_VALUE;
        for (Button b : buttons) {
            if (!b.contains(x, y, b.r * 0.15f)) continue;
            float d = (float) Math.hypot(x - b.cx, y - b.cy);
            if (d < bestDist) { bestDist = d; best = b; }
        }
        return best;
    }

    /**
     * Also sends an all-released state to native code, so no input stays held.
     */
    void releaseAll() {
        pointers.clear();
        dpadDx = dpadDy = 0;
        publish();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseAll();
        super.onDetachedFromWindow();
    }

    /**
     * Rebuilds everything from the pointer map; LP plus HK, for example, gives mask 1 << 2 = 4
     * with rt true.
     */
    private void publish() {
        int mask = 0;
        boolean rt = false, lt = false;
        for (int i = 0; i < pointers.size(); ++i) {
            Object o = pointers.valueAt(i);
            if (!(o instanceof Button)) continue;
            switch (((Button) o).id) {
                case BTN_FA:
                    // FA presses the buttons mapped as MK and MP together.
                    mask |= (1 << BTN_B) | (1 << BTN_Y);
                    break;
                case BTN_RT:
                    rt = true;
                    break;
                case BTN_SETTINGS:
                case BTN_HIDE:
                    break;
                case BTN_LT:
                    lt = true;
                    break;
                default:
                    // Ids below 100 give their own bit.
                    mask |= 1 << ((Button) o).id;
                    break;
            }
        }
        pressed = mask;
        rtPressed = rt;
        ltPressed = lt;
        nativeSetState(mask, dpadDx, dpadDy, lt ? 1f : 0f, rt ? 1f : 0f);
    }
}
