/*
 * Shows one HTML table, passed in as a string extra, full screen in a zoomable WebView that
 * follows the reader's colour mode. The Config is taken from saved storage first, then from the
 * intent, and otherwise from defaults. When it does not come from storage, it is saved. The Config
 * sets the background colours, a class name added to the html tag, and the window brightness
 * applied on each resume. JavaScript is on, and the activity is exposed to page scripts under two
 * names. A page call to makeToast with FINISH_MATH hides the progress bar and shows the WebView.
 */
package com.gallelio.ui.folio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gallelio.Config;
import com.gallelio.util.AppUtil;

import ru.calsazo.reader.R;

import trikita.log.Log;

public class TableHtmlActivity extends Activity {

    private WebView webView;
    private Config                   mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_html);

        setConfig();
        webView = findViewById(R.id.webview23);

        // The launching intent must carry an extras bundle. If tableHtml is missing inside it, the
        // value is null, and the check below handles that.
        String tableHtmlRead = getIntent().getExtras().getString("tableHtml");
        String baseDomain = getIntent().getExtras().getString("baseDomain");

        // Night mode is checked after sunrise mode, so if both report true, the night colour wins.
        if (mConfig.isSunriseMode()) {
            findViewById(R.id.background).setBackgroundResource(R.color.sunrise);
            findViewById(R.id.webview23).setBackgroundResource(R.color.sunrise);
        }

        if (mConfig.isNightMode()) {
            findViewById(R.id.background).setBackgroundResource(R.color.night);
            findViewById(R.id.webview23).setBackgroundResource(R.color.night);
        }

        findViewById(R.id.btn_image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final String tableReal;

        // With no table HTML, nothing is loaded into the WebView and only a debug line is logged.
        if (tableHtmlRead == null || tableHtmlRead.isEmpty()) {
            Log.d("!tableReal");
        } else {
            // Each matching mode adds its class name with a leading space. For example, NIGHT
            // gives " nightMode", which becomes <html class=" nightMode" ...> in the page.
            String colorFormat = "";

            // 1 - day, 2 - sunrise, 3 - night
            if (mConfig.getDaytMode() == Config.DAY) {
                colorFormat = colorFormat + " dayMode";
            }

            if (mConfig.getDaytMode() == Config.SUNRISE) {
                colorFormat = colorFormat + " sunriceMode";
            }

            if (mConfig.getDaytMode() == Config.NIGHT) {
                colorFormat = colorFormat + " nightMode";
            }

            // The class is only added where the markup contains "<html " followed by a space. A
            // bare "<html>" tag is left unchanged and gets no mode class.
            tableReal = tableHtmlRead.replace("<html ", "<html class=\"" + colorFormat + "\" ");

            Log.d("tableReal", tableReal);

            // Relative links and resources in the table resolve against baseDomain.
            webView.loadDataWithBaseURL(baseDomain, tableReal, "text/html", "UTF-8", null);
        }

        // Pinch zoom is enabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);

        // The same object is registered under both names, so page scripts can reach makeToast
        // through either Highlight or Components.
        webView.addJavascriptInterface(this, "Highlight");
        webView.addJavascriptInterface(this, "Components");
    }

    @JavascriptInterface
    public void makeToast(String message) {
        // WebView calls JavaScript interface methods off the UI thread, so the view changes are
        // posted with runOnUiThread. Any message other than FINISH_MATH is ignored.
        if (message.equals("FINISH_MATH")) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.progressBar23).setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume");

        // A level of zero or more is written into the window attributes. A negative level sets -1,
        // which lets the system brightness apply.
        if (mConfig.getBrightessLevel() >= 0) {
            getWindow().getAttributes().screenBrightness = mConfig.getBrightessLevel();
        } else {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = -1F;
            getWindow().setAttributes(layout);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause");
    }

    private void setConfig() {
        // A saved config takes priority over the one passed in the intent. The intent's config is
        // used and stored only when nothing is saved yet.
        if (AppUtil.getSavedConfig(this) != null){
            mConfig = AppUtil.getSavedConfig(this);
        }else if ((Config) getIntent().getParcelableExtra("config") != null) {
            mConfig = (Config) getIntent().getParcelableExtra("config");
            AppUtil.saveConfig(this, mConfig);
        } else {
            mConfig = new Config.ConfigBuilder().build();
            AppUtil.saveConfig(this, mConfig);
        }
    }
}
