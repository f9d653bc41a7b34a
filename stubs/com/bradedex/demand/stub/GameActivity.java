/*
 * Stand-in for the host game, which is not part of this project: the activity that the manifest's
 * meta-data com.bradedex.demand.agreement names, and that FirstActivity hands over to. It only
 * shows that the game has started.
 */
package com.bradedex.demand.stub;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("Game");
        setContentView(textView);
    }
}
