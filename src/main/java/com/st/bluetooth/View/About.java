/*
 * Shows the static About layout and nothing more; it keeps no state and handles no input.
 */
package com.st.bluetooth.View;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.st.smartplug.R;

/**
 * The About screen, opened from the main screen's menu.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
