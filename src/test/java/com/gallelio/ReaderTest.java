/*
 * Robolectric tests that drive the reader end to end against the app's local test server. Each
 * test fetches a book's EPUB with a password-grant token, opens it through GalleLio and builds the
 * FolioActivity from the intent it started. It then clicks views and checks the HTML the WebView
 * last loaded, the saved Config, search rows, toasts and what the server received. Results that
 * arrive asynchronously are polled with Waits.until rather than asserted at once.
 */
package com.gallelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.gallelio.model.StatsModel;
import com.gallelio.ui.folio.activity.FolioActivity;
import com.gallelio.ui.folio.activity.SendErrorActivity;
import com.gallelio.ui.folio.activity.TableHtmlActivity;
import com.gallelio.ui.folio.activity.ZoomImageActivity;
import com.gallelio.ui.folio.core.ICallBackTApi;
import com.gallelio.ui.folio.core.RequestException;
import com.gallelio.ui.folio.core.SimpleApi;
import com.gallelio.ui.folio.model.FeedbackModel;
import com.gallelio.util.AppUtil;
import com.gallelio.util.GalleLio;
import com.gallelio.util.SavedScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.paperdb.Paper;
import ru.calsazo.reader.R;
import ru.synovia.urait.Screens;
import ru.synovia.urait.Waits;
import ru.synovia.urait.core.MyApp;
import ru.synovia.urait.core.TestMyApp;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The Robolectric runner provides the Android classes and the shadows behind shadowOf, so
 * activities run on the JVM without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** The stand-in's EPUB of a book, downloaded as its reader ivanov. */
    private static String epub(String contentId) throws Exception {
        // Built on the loopback address from the port that TestMyApp's server reports.
        String base = "http://127.0.0.1:" + TestMyApp.server().port() + "/";
        // A form-encoded password grant whose reply supplies the access_token for the download
        // below.
        HttpURLConnection login = (HttpURLConnection) new URL(base + "oauth/access-token").openConnection();
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = login.getOutputStream()) {
            out.write("grant_type=password&username=ivanov@example.ru&password=secret1".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject token;
        try (InputStream in = login.getInputStream()) {
            token = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // The request carries the bearer token and a device_id, and the response body is the EPUB
        // itself.
        HttpURLConnection get = (HttpURLConnection) new URL(base + "content/" + contentId + "/epub?device_id=device-1").openConnection();
        get.setRequestProperty("Authorization", "Bearer " + token.get("access_token").getAsString());
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), contentId + ".epub");
        try (InputStream in = get.getInputStream()) {
            // REPLACE_EXISTING lets a test open the same book twice without the copy failing on an
            // existing file.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    private static ActivityController<FolioActivity> open(String contentId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new GalleLio(app).openBook(epub(contentId), contentId, "https://publisher.example/book/" + contentId, "Иванов Иван Иванович");
        // Robolectric records started activities instead of launching them, and this takes the
        // reader's intent off that queue.
        Intent intent = shadowOf((android.app.Application) app).getNextStartedActivity();
        // setup() runs create, start and resume and makes the activity visible, so its views are
        // laid out and clickable.
        return Robolectric.buildActivity(FolioActivity.class, intent).setup();
    }

    /**
     * Wraps the checked IllegalAccessException so the call fits inside the lambdas given to
     * Waits.until.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String page(FolioActivity reader) {
        // Returns the data of the most recent loadDataWithBaseURL call, where the checks below
        // find chapter text and styles.
        return shadowOf((WebView) reader.findViewById(R.id.folio_webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aBookOpensAtItsFirstChapterAndMovesThroughTheSpine() throws Exception {
        FolioActivity reader = open("b101").get();
        assertTrue(page(reader).contains("Векторные пространства"));
        // The position reads the chapter number over the chapter count, here three.
        assertEquals("1 / 3", ((TextView) reader.findViewById(R.id.folio_position)).getText().toString());
        reader.findViewById(R.id.btn_next).performClick();
        assertTrue(page(reader).contains("Матрицы и определители"));
        reader.findViewById(R.id.btn_prev).performClick();
        // Two steps back from chapter 2: the second, taken at the first chapter, leaves the
        // position at 1.
        reader.findViewById(R.id.btn_prev).performClick();
        assertEquals("1 / 3", ((TextView) reader.findViewById(R.id.folio_position)).getText().toString());
    }

    @Test
    public void theSettingsSheetRestylesThePageAndIsRemembered() throws Exception {
        // A manual brightness is saved before opening so the later switch to automatic has
        // something to undo.
        Config manual = new Config.ConfigBuilder().build();
        manual.setBrightessLevel(0.5F);
        AppUtil.saveConfig(RuntimeEnvironment.getApplication(), manual);
        FolioActivity reader = open("b101").get();
        assertTrue(page(reader).contains("font-size:16px"));
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_config));
        reader.findViewById(R.id.big_font_btn).performClick();
        reader.findViewById(R.id.night_button).performClick();
        // Restyling lands asynchronously, so the test waits for a page carrying both the larger
        // font and the night class.
        Waits.until("the new page", () -> page(reader).contains("font-size:17px") && page(reader).contains("class=\"nightMode\""));
        reader.findViewById(R.id.linearspace_2_btn).performClick();
        Waits.until("double spacing", () -> page(reader).contains("line-height:3"));
        // Both changes persist in the saved Config: one step up from 16 to 17, and night mode on.
        assertEquals(17, AppUtil.getSavedConfig(reader).getFontSize());
        assertTrue(AppUtil.getSavedConfig(reader).isNightMode());

        // from the saved manual level, automatic hands brightness back to the system
        reader.findViewById(R.id.brightness_auto).performClick();
        // With a delta of 0, the value must be exactly the framework's no-override constant.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, reader.getWindow().getAttributes().screenBrightness, 0F);
    }

    @Test
    public void theFontSizeStopsAt36() throws Exception {
        FolioActivity reader = open("b102").get();
        // The taps go past the limit, and both the saved size and the rendered page must hold at
        // 36.
        for (int i = 0; i < 25; i++) reader.findViewById(R.id.big_font_btn).performClick();
        assertEquals(36, AppUtil.getSavedConfig(reader).getFontSize());
        Waits.until("the largest page", () -> page(reader).contains("font-size:36px"));
    }

    private static List<String> hits(FolioActivity reader, String query) {
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Screens.search(reader.findViewById(R.id.floating_search), query);
        RecyclerView list = reader.findViewById(R.id.search_panel).findViewById(R.id.recycler_view);
        // Results are ready once the list is shown and the progress bar is gone.
        Waits.until("the results", () -> list.getVisibility() == View.VISIBLE && reader.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        List<String> texts = new ArrayList<>();
        // getChildCount counts only rows attached to the RecyclerView, so this sees the hits laid
        // out on screen, not the adapter's full list.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i).findViewById(R.id.result_text)).getText().toString());
        // Drops the closing status row, which is not a hit.
        texts.removeIf(t -> t.startsWith("Поиск завершен"));
        return texts;
    }

    @Test
    public void theSearchListsHitsAndOpensTheirChapter() throws Exception {
        FolioActivity reader = open("b101").get();
        // Moving to chapter 2 first shows that the search covers the whole book, not just the open
        // chapter.
        reader.findViewById(R.id.btn_next).performClick();
        List<String> texts = hits(reader, "базис");
        assertEquals(2, texts.size());
        // Snippets begin with an ellipsis and keep the text around the match.
        assertTrue(texts.get(0).startsWith("...") && texts.get(0).contains("пространством. Базис — упорядоченная"));
        RecyclerView list = reader.findViewById(R.id.search_panel).findViewById(R.id.recycler_view);
        list.getChildAt(0).performClick();
        // Tapping the first hit jumps back to chapter 1, where that hit lies.
        assertEquals("1 / 3", ((TextView) reader.findViewById(R.id.folio_position)).getText().toString());

        // the cells of chapter 2's table, a b | c d, and the words before chapter 1's image
        assertEquals(1, hits(reader, "a b c").size());
        assertEquals(Arrays.asList("...система векторов, через которую выражается любой вектор пространства. Рис. 1. Два вектора..."), hits(reader, "вектор пространства"));

        Screens.search(reader.findViewById(R.id.floating_search), "ab");
        // A two-character query is refused with a minimum-length toast.
        assertEquals("Не менее 3-х символов", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThatBeginsWithTheQueryIsFound() throws Exception {
        FolioActivity reader = open("b101").get();
        // three hits in chapter 1, and three in chapter 3, whose text begins with "Линейные операторы"
        assertEquals(6, hits(reader, "линейн").size());
        // a whole sentence, longer than its row's shortened snippet
        FolioActivity other = open("b102").get();
        assertEquals(1, hits(other, "предел последовательности — число, к которому члены последовательности приближаются сколь угодно близко.").size());
    }

    @Test
    public void theProblemReportSendsThePositionAndClosesOnSuccess() throws Exception {
        FolioActivity reader = open("b101").get();
        // The report is opened from chapter 2, so its intent carries that chapter's spine path.
        reader.findViewById(R.id.btn_next).performClick();
        reader.findViewById(R.id.linearlayout_problem).performClick();
        Intent report = shadowOf(reader).getNextStartedActivity();
        assertEquals("OEBPS/ch2.xhtml", report.getStringExtra("chapter"));
        SendErrorActivity form = Robolectric.buildActivity(SendErrorActivity.class, report).setup().get();
        // An empty description is refused with a toast.
        form.findViewById(R.id.btn_send).performClick();
        Waits.until("the refusal", () -> "Опишите ошибку".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) form.findViewById(R.id.edit_errors)).setText("Опечатка в формуле");
        form.findViewById(R.id.btn_send).performClick();
        // The screen finishes only once the report has been sent and accepted.
        Waits.until("the screen to close", form::isFinishing);
        // The server keeps each received report, and the first holds this one's text and position.
        JsonObject stored = TestMyApp.server().feedback.get(0);
        assertEquals("Опечатка в формуле", stored.get("feedback_text").getAsString());
        // percent_to arrives as a string, checked here for a report sent from chapter 2.
        assertEquals("66", stored.get("percent_to").getAsString());

        // a reply that is not JSON, such as a page in its place, is reported as an exception
        AtomicReference<RequestException> failed = new AtomicReference<>();
        // The reply from this URL is audio rather than JSON. Only onException matters here, so
        // onComplete is left empty.
        new SimpleApi<FeedbackModel>(reader).setUrlWithDomain(SimpleApi.SERVER + "audio/0-1.wav")
                .setCallBackApi(FeedbackModel.class, new ICallBackTApi<FeedbackModel>() {
                    @Override
                    public void onComplete(FeedbackModel model, Context context) {
                    }

                    @Override
                    public void onException(RequestException e) {
                        failed.set(e);
                    }
                }).run(SimpleApi.GET);
        // Passes only once onException has stored the error.
        Waits.until("the failure", () -> failed.get() != null);
    }

    @Test
    public void anImageAndATableOpenInTheirScreens() throws Exception {
        FolioActivity reader = open("b101").get();
        // Calling onImage directly, as a tapped image in the page would, starts the zoom screen.
        reader.onImage("file:///book/fig1.png");
        Intent zoom = shadowOf(reader).getNextStartedActivity();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        ZoomImageActivity zoomed = Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get();
        // SavedScreen keeps a record that the zoom screen is open until it closes.
        assertTrue(SavedScreen.isOpenZoomActivity(zoomed));
        // a tap on the image closes the screen and records it
        Field attacher = ZoomImageActivity.class.getDeclaredField("mAttacher");
        // mAttacher is private, so reflection reads it, and the test waits until it is set before
        // tapping.
        attacher.setAccessible(true);
        Waits.until("the image", () -> get(attacher, zoomed) != null);
        ((PhotoViewAttacher) get(attacher, zoomed)).getOnViewTapListener().onViewTap(zoomed.findViewById(R.id.imageView4), 1, 1);
        assertTrue(zoomed.isFinishing());
        assertFalse(SavedScreen.isOpenZoomActivity(zoomed));
        reader.onTable("<table><tr><td>a</td></tr></table>");
        Intent table = shadowOf(reader).getNextStartedActivity();
        // onTable wraps the bare table in a full page whose onload sends FINISH_MATH back through
        // Components.makeToast.
        assertTrue(table.getStringExtra("tableHtml").startsWith("<html "));
        assertTrue(table.getStringExtra("tableHtml").contains("window.onload=function(){Components.makeToast('FINISH_MATH')}"));
        TableHtmlActivity screen = Robolectric.buildActivity(TableHtmlActivity.class, table).setup().get();
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.webview23)).getLastLoadDataWithBaseURL().data.contains("<html class=\" dayMode\""));
        // The table's WebView stays hidden until the page signals that it is done.
        assertEquals(View.GONE, screen.findViewById(R.id.webview23).getVisibility());
        // Robolectric's WebView runs no JavaScript, so the test delivers the onload signal itself.
        screen.makeToast("FINISH_MATH");
        Waits.until("the table", () -> screen.findViewById(R.id.webview23).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar23).getVisibility());
    }

    @Test
    public void closingTheBookStoresAStatsEntryThatTheServerAccepts() throws Exception {
        ActivityController<FolioActivity> controller = open("b101");
        // Ending on chapter 2 gives the stats entry its end file.
        controller.get().findViewById(R.id.btn_next).performClick();
        controller.get().finish();
        // The controller drives the rest of the lifecycle, and the stats entry must be written to
        // Paper during this teardown.
        controller.pause().stop().destroy();
        // Reads the list stored under the key stats, empty by default, which should now hold
        // exactly one completed entry.
        List<StatsModel> stored = Paper.book().read("stats", new ArrayList<StatsModel>());
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isComplite);
        assertEquals("OEBPS/ch2.xhtml", stored.get(0).file_end);
        // sendStats uploads the stored entries, after which the server should record one carrying
        // the close type for closing the book.
        MyApp.get().sendStats();
        Waits.until("the stats", () -> TestMyApp.server().stats.size() == 1);
        assertEquals(StatsModel.CLOSE_BOOK, TestMyApp.server().stats.get(0).get("close_type").getAsString());
    }
}
