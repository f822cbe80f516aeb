/*
 * Shows the mod-install instructions as one padded text view inside a scroll view, built in code,
 * so text taller than the screen can scroll.
 */
package com.torsatro.modinstaller;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows how mods are installed. */
public class ModTutorial extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mod_tutorial);

        TextView text = new TextView(this);
        // Converts 16 dp to pixels and the cast truncates: density 2.75 gives 44 px, and 2.625
        // gives 42.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.pick_file_instruction);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
