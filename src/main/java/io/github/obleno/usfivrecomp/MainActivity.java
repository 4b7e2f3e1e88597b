package io.github.obleno.usfivrecomp;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TouchControls controls = new TouchControls(this);
        setContentView(controls);
        // The game starts with the stored visibility.
        controls.applyPreferences();
    }
}
