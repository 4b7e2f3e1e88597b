/*
 * Hosts a TouchControls view as the whole screen and answers its settings request with a dialog of
 * two sliders, size and opacity. The sliders start from the preferences file that TouchControls
 * names. When the dialog closes, their values are written back and applyPreferences is called
 * again so the view takes them.
 */
package io.github.obleno.usfivrecomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MainActivity extends Activity implements TouchControls.SettingsListener {

    private TouchControls controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity registers itself before the view is shown, so the view's settings request
        // reaches onOpenSettings below.
        controls = new TouchControls(this);
        controls.setSettingsListener(this);
        setContentView(controls);
        // The game starts with the stored visibility.
        controls.applyPreferences();
    }

    @Override
    public void onOpenSettings() {
        // When a key was never stored, the dialog starts at 100 for size and 80 for opacity.
        SharedPreferences prefs = getSharedPreferences(TouchControls.PREFS, Context.MODE_PRIVATE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        SeekBar scale = addSlider(layout, "Size", 50, 150,
                prefs.getInt(TouchControls.KEY_SCALE, 100));
        SeekBar opacity = addSlider(layout, "Opacity", 20, 100,
                prefs.getInt(TouchControls.KEY_OPACITY, 80));
        // Closing the dialog stores both values, and the controls take them at once.
        new AlertDialog.Builder(this)
                .setTitle("Controls")
                .setView(layout)
                .setOnDismissListener(d -> {
                    // apply() writes to disk later but updates the in-memory preferences at once,
                    // so a read right after it already sees the new values.
                    prefs.edit()
                            .putInt(TouchControls.KEY_SCALE, scale.getProgress())
                            .putInt(TouchControls.KEY_OPACITY, opacity.getProgress())
                            .apply();
                    controls.applyPreferences();
                })
                .show();
    }

    /**
     * Adds a label and then a slider to the layout, in that order. The range is set before the
     * value, because setProgress clamps to the current max: a stored 150 set before setMax(150)
     * would be cut to the default max of 100.
     */
    private SeekBar addSlider(LinearLayout layout, String label, int min, int max, int value) {
        TextView text = new TextView(this);
        text.setText(label);
        layout.addView(text);
        SeekBar bar = new SeekBar(this);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        layout.addView(bar);
        return bar;
    }
}
