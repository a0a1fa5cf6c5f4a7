// Stand-in for the Jivo chat screen: the chat service cannot be had here, so it says so.
package com.jivosite.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class JivoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Чат поддержки недоступен (виджет " + Jivo.widgetId + ")");
        setContentView(text);
    }
}
