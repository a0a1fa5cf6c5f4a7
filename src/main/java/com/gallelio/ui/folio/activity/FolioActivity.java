/*
 * Runs the EPUB reader. onCreate unpacks the book and fills three aligned spine lists, starts
 * writing search text in the background, restores the saved document index and opens a StatsModel.
 * showDocument then saves the index, updates the stats and loads the document into a WebView,
 * where an injected script calls onImage and onTable. Between onStart and onStop a ReloadDataEvent
 * re-renders the current document with the saved Config.
 */
package com.gallelio.ui.folio.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallelio.Config;
import com.gallelio.model.StatsModel;
import com.gallelio.model.event.ReloadDataEvent;
import com.gallelio.ui.folio.core.BaseActivity;
import com.gallelio.ui.folio.model.ResultSearchModel;
import com.gallelio.util.AppUtil;
import com.gallelio.util.SavedScreen;
import com.gallelio.util.SearchUtil;
import com.gallelio.util.Utils;
import com.gallelio.view.ConfigBottomSheetDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.readium.r2_streamer.model.publication.link.Link;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.calsazo.reader.R;

import trikita.log.Log;

/**
 * The EPUB reader. It reads META-INF/container.xml and the package's manifest and spine, unpacks
 * the book under getFilesDir(), shows one spine document at a time and records the reading in a
 * StatsModel. The text of each document is written to the file its spine Link names, for the
 * in-book search.
 */
public class FolioActivity extends BaseActivity {

    public static final String EXTRA_BOOK_PATH = "book_path";
    public static final String EXTRA_CONTENT_ID = "content_id";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_AUTHOR = "author";
    public static final String EXTRA_UPDATED = "updated";

    /**
     * Indexed by Config.getFont clamped to 0..2.
     */
    private static final String[] FONT_FAMILIES = {"'PT Sans', sans-serif", "'PT Serif', serif", "'PT Mono', monospace"};
    /**
     * Indexed directly by lineSpacing after clamping to 0..3: 1 gives "1.5", 2 gives "3" and 3
     * gives "1.0".
     */
    private static final String[] LINE_HEIGHTS = {"1.5", "1.5", "3", "1.0"};

    private String bookPath;
    private String contentId;
    private File bookDir;
    /** Spine documents, as paths inside the EPUB. */
    private final List<String> spine = new ArrayList<>();
    /** The same documents as Links whose href names their text file under getFilesDir(). */
    private final List<Link> spineLinks = new ArrayList<>();
    /**
     * Maps each text-file href to its spine index, so a search hit can go back to its document.
     */
    private final Map<String, Integer> indexByHref = new HashMap<>();
    private int current;

    private WebView webView;
    private TextView position;
    private View configView;
    private SearchUtil searchUtil;
    private StatsModel stats;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folio);
        bookPath = getIntent().getStringExtra(EXTRA_BOOK_PATH);
        contentId = getIntent().getStringExtra(EXTRA_CONTENT_ID);
        // Saving defaults here means the later getSavedConfig calls in this class, which do not
        // check for null, find a Config.
        if (AppUtil.getSavedConfig(this) == null)
            AppUtil.saveConfig(this, new Config.ConfigBuilder().build());
        if (getIntent().getBooleanExtra(EXTRA_UPDATED, false))
            Utils.getSharedPreferencesEditor(this).remove(positionKey()).apply();

        webView = findViewById(R.id.folio_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Exposes this activity to page scripts as "Folio", the name the script in styled calls;
        // only @JavascriptInterface methods can be reached.
        webView.addJavascriptInterface(this, "Folio");
        position = findViewById(R.id.folio_position);
        configView = findViewById(R.id.container);
        // Out-of-range indexes are ignored by showDocument, so Prev on the first document and Next
        // on the last do nothing.
        findViewById(R.id.btn_prev).setOnClickListener(v -> showDocument(current - 1));
        findViewById(R.id.btn_next).setOnClickListener(v -> showDocument(current + 1));

        // Must run before anything reads spine; on failure the activity finishes and returns, so
        // nothing below runs with an empty spine.
        try {
            openEpub();
        } catch (IOException | XmlPullParserException e) {
            Log.e("openEpub", e);
            Toast.makeText(this, "Не удалось открыть книгу", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(getIntent().getStringExtra(EXTRA_AUTHOR) == null ? getString(R.string.title_reader) : getIntent().getStringExtra(EXTRA_AUTHOR));
        searchUtil = new SearchUtil(this, findViewById(R.id.search_panel), v -> {
            ResultSearchModel result = (ResultSearchModel) v.getTag();
            // result.href is one of the spineLinks hrefs set in openEpub, so the lookup yields the
            // matching document index.
            Integer index = indexByHref.get(result.href);
            if (index != null) {
                showDocument(index);
                webView.findAllAsync(result.searchText);
            }
        });
        // searchUtil is set before saveTextForSearch starts, because that thread calls
        // compliteSaveTextAllBook on it when it ends.
        searchUtil.setSpineReferenceList(spineLinks);
        new ConfigBottomSheetDialog(configView, this);
        saveTextForSearch();

        SavedScreen.saveOpenFolioActivity(this, bookPath);
        // The saved index is capped at the last document; e.g. a saved 12 with a 10-document spine
        // gives 9.
        current = Math.min(Utils.getSharedPreferences(this).getInt(positionKey(), 0), spine.size() - 1);
        stats = new StatsModel();
        stats.content_id = contentId;
        stats.file_start = spine.get(current);
        // Holds a value only once current is known; showDocument then keeps file_end and
        // percent_end up to date.
        stats.percent_start = percent(current);
        stats.setOpen_date(new Date().getTime());
        showDocument(current);
    }

    private String positionKey() {
        return contentId + "_position";
    }

    private int percent(int index) {
        // Integer percentage through the end of the document; e.g. index 2 of 8 gives 3*100/8 =
        // 37, and the last document gives 100.
        return spine.size() == 0 ? 0 : (index + 1) * 100 / spine.size();
    }

    /** Unpacks the EPUB and reads its spine from the package document that container.xml names. */
    private void openEpub() throws IOException, XmlPullParserException {
        // Uses the same books/<contentId> prefix as the text-file hrefs, so the search text files
        // sit inside this tree.
        bookDir = new File(getFilesDir(), "books/" + contentId);
        try (ZipFile zip = new ZipFile(bookPath)) {
            String opfPath = attribute(read(zip, "META-INF/container.xml"), "rootfile", "full-path").get(0);
            // Manifest hrefs are relative to the package document; e.g. "OEBPS/content.opf" gives
            // the base "OEBPS/".
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            Map<String, String> manifest = new HashMap<>();
            List<String> ids = new ArrayList<>();
            XmlPullParser parser = parser(read(zip, opfPath));
            // One pass collects item id to href and the itemref ids in reading order.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("item"))
                    manifest.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
                else if (parser.getName().equals("itemref"))
                    ids.add(parser.getAttributeValue(null, "idref"));
            }
            // An itemref with no manifest item is skipped; spine.size() is the next index for all
            // three structures, so the third kept document gets "books/<id>/text/2.txt" and index
            // 2.
            for (String id : ids) {
                String href = manifest.get(id);
                if (href == null) continue;
                Link link = new Link();
                link.href = "books/" + contentId + "/text/" + spine.size() + ".txt";
                indexByHref.put(link.href, spine.size());
                spineLinks.add(link);
                spine.add(base + href);
            }
            if (spine.isEmpty()) throw new IOException("empty spine");
            // Unpacks the whole archive on each open; entries whose canonical path falls outside
            // bookDir are skipped.
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                File out = new File(bookDir, entry.getName());
                if (entry.isDirectory() || !out.getCanonicalPath().startsWith(bookDir.getCanonicalPath())) continue;
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
        }
    }

    private static byte[] read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        // A missing entry becomes an IOException, which onCreate turns into a toast and finish.
        if (entry == null) throw new IOException(name + " missing");
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

    private static XmlPullParser parser(byte[] xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new java.io.ByteArrayInputStream(xml), "UTF-8");
        return parser;
    }

    /**
     * Collects the attribute from every start tag with this name and keeps null where it is
     * absent; having no such tag at all is an error.
     */
    private static List<String> attribute(byte[] xml, String tag, String name) throws IOException, XmlPullParserException {
        List<String> values = new ArrayList<>();
        XmlPullParser parser = parser(xml);
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
            if (e == XmlPullParser.START_TAG && parser.getName().equals(tag))
                values.add(parser.getAttributeValue(null, name));
        if (values.isEmpty()) throw new IOException(tag + " missing");
        return values;
    }

    private String documentHtml(int index) throws IOException {
        // Reads from the unpacked copy, so openEpub must have run first; the bytes are decoded as
        // UTF-8.
        File file = new File(bookDir, spine.get(index));
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes the plain text of every document, one line each, then lets the search run. Images
     * are left out and table cells kept apart.
     */
    private void saveTextForSearch() {
        // Works through the documents in order on its own thread; a failed document is logged and
        // the rest are still written.
        new Thread(() -> {
            for (int i = 0; i < spine.size(); i++) {
                try {
                    // Removing the head keeps title and style text out; replacing img tags and
                    // closing cell tags with a space turns "<td>a</td><td>b</td>" into "a b", not
                    // "ab".
                    String text = Html.fromHtml(documentHtml(i).replaceAll("(?is)<head.*?</head>", "").replaceAll("(?i)<img[^>]*>|</t[dh]>", " ")).toString().replaceAll("\\s+", " ").trim();
                    File out = new File(getFilesDir(), spineLinks.get(i).href);
                    out.getParentFile().mkdirs();
                    java.nio.file.Files.write(out.toPath(), text.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    Log.e("saveTextForSearch", e);
                }
            }
            runOnUiThread(() -> searchUtil.compliteSaveTextAllBook());
        }).start();
    }

    /** Shows one spine document styled by the saved Config; an index outside the spine is ignored. */
    private void showDocument(int index) {
        if (index < 0 || index >= spine.size()) return;
        current = index;
        // The index is saved on every change, under a key built from contentId.
        Utils.getSharedPreferencesEditor(this).putInt(positionKey(), index).apply();
        position.setText((index + 1) + " / " + spine.size());
        // The end fields change only while the stats entry is not complete.
        if (stats != null && !stats.isComplite) {
            stats.file_end = spine.get(index);
            stats.setPercent_end(percent(index));
        }
        // The Config is read on each call, so a settings change followed by a ReloadDataEvent
        // renders with the new values.
        Config config = AppUtil.getSavedConfig(this);
        applyBrightness(config);
        try {
            String html = documentHtml(index);
            // The document's file URI is the base, so relative images and stylesheets load from
            // bookDir.
            webView.loadDataWithBaseURL(new File(bookDir, spine.get(index)).toURI().toString(), styled(html, config), "text/html", "utf-8", null);
        } catch (IOException e) {
            Log.e("showDocument", e);
        }
    }

    /**
     * Puts the mode class on the html element (the names TableHtmlActivity uses), the font, size
     * and spacing into a style, and the script that sends taps on images and tables here.
     */
    String styled(String html, Config config) {
        // These class names must match the html.* selectors in the style block below.
        String mode = config.isNightMode() ? "nightMode" : config.isSunriseMode() ? "sunriceMode" : "dayMode";
        String head = "<style>html.dayMode{background:#FFFFFF;color:#000000}html.sunriceMode{background:#F5E9CF;color:#000000}"
                + "html.nightMode{background:#222222;color:#FFFFFF}body{font-family:" + FONT_FAMILIES[Math.max(0, Math.min(2, config.getFont()))]
                + ";font-size:" + config.getFontSize() + "px;line-height:" + LINE_HEIGHTS[Math.max(0, Math.min(3, config.getLineSpacing()))]
                + "}img{max-width:100%}</style><script>document.addEventListener('click',function(e){var t=e.target;"
                + "if(t.tagName=='IMG'){Folio.onImage(t.src);return;}var tb=t.closest&&t.closest('table');if(tb)Folio.onTable(tb.outerHTML);});</script>";
        // Only the first html tag gets the mode class.
        String out = html.replaceFirst("(?i)<html", "<html class=\"" + mode + "\"");
        // The style and script go right after the opening head tag; with no head they go before
        // the whole document.
        return out.matches("(?is).*<head[^>]*>.*") ? out.replaceFirst("(?i)(<head[^>]*>)", "$1" + head) : head + out;
    }

    private void applyBrightness(Config config) {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // A negative level gives BRIGHTNESS_OVERRIDE_NONE, which leaves the system brightness in
        // effect.
        layout.screenBrightness = config.getBrightessLevel() >= 0 ? config.getBrightessLevel() : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layout);
    }

    @JavascriptInterface
    public void onImage(String src) {
        // Page scripts call this on a WebView thread, not the UI thread; it only starts an
        // activity.
        startActivity(new Intent(this, ZoomImageActivity.class).putExtra("url", src).putExtra("config", AppUtil.getSavedConfig(this)));
    }

    @JavascriptInterface
    public void onTable(String tableHtml) {
        // The table is wrapped in a full page, and the current document's URI is passed as the
        // base so relative paths in the table still resolve.
        String page = "<html ><head><meta charset=\"utf-8\"/><script>window.onload=function(){Components.makeToast('FINISH_MATH')}</script></head><body>" + tableHtml + "</body></html>";
        startActivity(new Intent(this, TableHtmlActivity.class).putExtra("tableHtml", page)
                .putExtra("baseDomain", new File(bookDir, spine.get(current)).toURI().toString())
                .putExtra("config", AppUtil.getSavedConfig(this)));
    }

    /** Opens the problem report for the shown document. */
    public void problemReport() {
        // percent_from is where the current document starts; e.g. index 3 of 8 gives from 37 and
        // to 50.
        startActivity(new Intent(this, SendErrorActivity.class)
                .putExtra("chapter", spine.get(current))
                .putExtra("content_id", contentId)
                .putExtra("filename", new File(bookPath).getName())
                .putExtra("percent_from", String.valueOf(current == 0 ? 0 : percent(current - 1)))
                .putExtra("percent_to", String.valueOf(percent(current))));
    }

    /**
     * Delivered on the main thread because it touches views; the event is not sticky, so one
     * posted while the activity is stopped does not reach it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadDataEvent(ReloadDataEvent event) {
        if (event.isReload())
            showDocument(current);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The config panel is hidden first, so only one panel shows at a time.
            configView.setVisibility(View.GONE);
            searchUtil.show();
            return true;
        }
        if (item.getItemId() == R.id.action_config) {
            configView.setVisibility(configView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the search panel first, then the config panel, and only then leaves the
        // screen.
        if (searchUtil != null && searchUtil.isShow()) {
            searchUtil.hide();
        } else if (configView != null && configView.getVisibility() == View.VISIBLE) {
            configView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /** Closing the book completes its stats entry. */
    @Override
    protected void onDestroy() {
        // isFinishing tells a real close apart from a destroy caused by a configuration change;
        // stats is null when openEpub failed.
        if (isFinishing() && stats != null) {
            stats.setClose_type(StatsModel.CLOSE_BOOK);
            SavedScreen.saveCloseFolioActivity(this);
        }
        super.onDestroy();
    }
}
