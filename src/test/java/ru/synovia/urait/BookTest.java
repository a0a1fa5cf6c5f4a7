/*
 * Covers the book card screen under Robolectric: its details, the share, open and copy actions,
 * the author list, the contents and cart, and downloading, updating and deleting a book for users
 * with and without access. card opens a BookFragment and waits for the loaded ISBN. runDownload
 * takes the service start the app queued, builds DownloadService with it and calls onHandleIntent
 * on the test thread. waitForActivity and clickDialog wait for the next started activity of a
 * class or a showing AlertDialog. The expected titles, counts and messages match the data of the
 * server that TestMyApp.server() returns, and its changeBook alters b101 during one test.
 */
package ru.synovia.urait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.synovia.urait.core.TestMyApp;
import ru.synovia.urait.fragment.BookFragment;
import ru.synovia.urait.fragment.DownloadedBookFragment;
import ru.synovia.urait.fragment.MyBookFragment;
import ru.synovia.urait.fragment.TocFragment;
import ru.synovia.urait.fragment.copy.QuickAction;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /**
     * The wait on the ISBN text marks the card as loaded; without it, tests could read views that
     * are not yet filled.
     */
    private static View card(MainActivity main, String title, String id) {
        main.newFragment(BookFragment.newInstance(title, id), R.layout.fragment_book, true);
        View card = Screens.waitFor(main, BookFragment.class).getView();
        Waits.until("the card", () -> Screens.text(card, R.id.isbn).startsWith("ISBN"));
        return card;
    }

    /** Runs the download the app asked for, as the service's worker thread would. */
    private static DownloadService runDownload(MainActivity main) {
        // peek leaves the queued intent in place until one exists; get then removes it, so a later
        // call sees the following start.
        Waits.until("the download", () -> shadowOf(main).peekNextStartedService() != null);
        Intent intent = shadowOf(main).getNextStartedService();
        // The service is built with the same intent, and onHandleIntent is called directly on the
        // test thread instead of on a worker.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
        return service;
    }

    /**
     * Matches on the started component's class name and consumes the intent, so waiting again for
     * the same class needs a new start.
     */
    private static Intent waitForActivity(MainActivity main, Class<?> type) {
        Waits.until(type.getSimpleName(), () -> shadowOf(main).peekNextStartedActivity() != null
                && type.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Waits for a showing AlertDialog first, since the newest dialog may not be shown yet or may
     * be of another type.
     */
    private static void clickDialog(int button) {
        Waits.until("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void theCardShowsTheBookAndItsLinksCanBeSharedOpenedAndCopied() throws Exception {
        MainActivity main = Screens.started();
        View card = card(main, "Линейная алгебра", "b101");
        assertEquals("Линейная алгебра", Screens.text(card, R.id.title));
        // The expected year, grif, tag, school and related-book counts are those of b101 in the
        // server's data.
        assertEquals("Год: 2008 / Учебник для вузов", Screens.text(card, R.id.grif_name));
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.tags)).getChildCount());
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.schools)).getChildCount());
        assertEquals(1, ((ViewGroup) card.findViewById(R.id.associated)).getChildCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_read_more).getVisibility());

        BookFragment fragment = (BookFragment) Screens.current(main);
        // Menu actions are triggered by passing RoboMenuItems to onOptionsItemSelected, without
        // opening the menu.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_book));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the book's page for b101 with the share utm parameters.
        assertEquals("https://publisher.example/book/b101?utm_source=mobile_android&utm_medium=share&utm_campaign=book_page", share.getStringExtra(Intent.EXTRA_TEXT));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_book));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy_url));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link differs from the shared one by utm_medium=copy.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("utm_medium=copy"));

        // A long click on the title opens the QuickAction popup; its private track holds the
        // action views, and clicking the first copies the title.
        card.findViewById(R.id.title).performLongClick();
        Field track = QuickAction.class.getDeclaredField("track");
        track.setAccessible(true);
        ((ViewGroup) track.get(fragment.quickAction)).getChildAt(0).performClick();
        assertEquals("Линейная алгебра", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void moreThanFourAuthorsAreShortenedUntilTapped() {
        MainActivity main = Screens.started();
        View card = card(main, "Аналитическая геометрия", "b104");
        ViewGroup authors = card.findViewById(R.id.author);
        // four names, three commas and " еще"
        Waits.until("the authors", () -> authors.getChildCount() == 8);
        assertEquals(" еще", ((TextView) authors.getChildAt(7).findViewById(R.id.text)).getText().toString());
        // A tap on the group expands the shortened list, after which 11 children are expected
        // instead of 8.
        authors.performClick();
        assertEquals(11, authors.getChildCount());
    }

    @Test
    public void theContentsAndTheCartComeFromTheServer() {
        MainActivity main = Screens.started();
        View card = card(main, "Линейная алгебра", "b101");
        // The cart opens as a page outside the app, whose data ends with the cart path and the
        // book's content_id.
        card.findViewById(R.id.btn_shop).performClick();
        Waits.until("the cart page", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/cart?content_id=b101"));

        // The contents open in a TocFragment whose list must get four items.
        card.findViewById(R.id.btn_toc).performClick();
        View toc = Screens.waitFor(main, TocFragment.class).getView();
        RecyclerView list = toc.findViewById(R.id.recycler_view);
        Waits.until("the contents", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void aDownloadedBookOpensInTheReaderAndIsListedInDownloads() {
        // ivanov has access to b101 in the server's data; petrova, used below, does not.
        MainActivity main = Screens.loggedIn("ivanov@example.ru", "secret1");
        View card = card(main, "Линейная алгебра", "b101");
        Waits.until("the download button", () -> Screens.text(card, R.id.btn_read_book_yes).equals("Скачать") && card.findViewById(R.id.btn_read_book_yes).getVisibility() == View.VISIBLE);
        // The click queues a DownloadService start, which runDownload then performs.
        card.findViewById(R.id.btn_read_book_yes).performClick();
        runDownload(main);
        // After the download, FolioActivity is started with content_id b101, b101.epub is
        // non-empty in filesDir and the button reads Читать.
        Intent reader = waitForActivity(main, com.gallelio.ui.folio.activity.FolioActivity.class);
        assertEquals("b101", reader.getStringExtra("content_id"));
        assertTrue(new File(main.getFilesDir(), "b101.epub").length() > 0);
        assertEquals("Читать", Screens.text(card, R.id.btn_read_book_yes));

        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_book);
        View my = Screens.waitFor(main, MyBookFragment.class).getView();
        Waits.until("the carousel", () -> ((RecyclerView) my.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 1);
        assertEquals("1", Screens.text(my, R.id.count_downloads));

        my.findViewById(R.id.btn_downloads).performClick();
        View downloads = Screens.waitFor(main, DownloadedBookFragment.class).getView();
        RecyclerView list = downloads.findViewById(R.id.recycler_view);
        Waits.until("the book", () -> list.getChildCount() == 1);
        // A long click on the row asks to delete; the positive button empties the list and removes
        // the file.
        list.getChildAt(0).performLongClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Waits.until("the empty list", () -> downloads.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertFalse(new File(main.getFilesDir(), "b101.epub").exists());
    }

    @Test
    public void withoutAccessTheButtonExplainsHowToGetIt() {
        MainActivity main = Screens.loggedIn("petrova@example.ru", "secret2");
        View card = card(main, "Линейная алгебра", "b101");
        Waits.until("no access", () -> card.findViewById(R.id.btn_read_book_no).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.btn_read_book_no).performClick();
        assertTrue(Screens.dialogMessage().startsWith("Для скачивания необходимо приобрести доступ"));
    }

    @Test
    public void aBookUnavailableForTechnicalReasonsIsNotDownloaded() {
        MainActivity ivanov = Screens.loggedIn("ivanov@example.ru", "secret1");
        View unavailable = card(ivanov, "Математический анализ. Часть 2", "b103");
        Waits.until("the button", () -> unavailable.findViewById(R.id.btn_read_book_yes).getVisibility() == View.VISIBLE);
        unavailable.findViewById(R.id.btn_read_book_yes).performClick();
        assertTrue(Screens.dialogMessage().startsWith("Книга недоступна по техническим причинам"));
        // No download service may be started after the refusal.
        assertEquals(null, shadowOf(ivanov).peekNextStartedService());
    }

    @Test
    public void aChangedBookIsOfferedAgainAndTheNewFileOpens() {
        MainActivity main = Screens.loggedIn("ivanov@example.ru", "secret1");
        View card = card(main, "Линейная алгебра", "b101");
        Waits.until("the download button", () -> card.findViewById(R.id.btn_read_book_yes).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.btn_read_book_yes).performClick();
        runDownload(main);
        waitForActivity(main, com.gallelio.ui.folio.activity.FolioActivity.class);

        // changeBook alters b101 on the server, so the next click offers an update.
        TestMyApp.server().changeBook("b101");
        // an update the server refuses keeps the book, which opens at its saved place
        String token = Screens.token(main);
        // A token the server does not know makes the update refused; the real token is kept to
        // restore afterwards.
        Utils.getSharedPreferencesEditor(main).putString("access_token", "unknown").commit();
        card.findViewById(R.id.btn_read_book_yes).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runDownload(main);
        // updated is false: the reader opens the kept file, which still exists.
        assertFalse(waitForActivity(main, com.gallelio.ui.folio.activity.FolioActivity.class).getBooleanExtra("updated", true));
        assertTrue(new File(main.getFilesDir(), "b101.epub").length() > 0);
        Utils.getSharedPreferencesEditor(main).putString("access_token", token).commit();

        // With the real token back, the card still offers the update, so the refused attempt left
        // it pending.
        card.findViewById(R.id.btn_read_book_yes).performClick();
        assertEquals("Доступен обновленный файл книги", Screens.dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // This service instance is kept for the second download below.
        DownloadService service = runDownload(main);
        Intent reader = waitForActivity(main, com.gallelio.ui.folio.activity.FolioActivity.class);
        assertTrue(reader.getBooleanExtra("updated", false));
        assertTrue(new File(main.getFilesDir(), "b101.epub").exists());

        // the same running service then downloads a whole book under its own action and lists it
        List<Integer> progress = new ArrayList<>();
        // Each broadcast on message_progress carries a Download parcel, whose progress value is
        // recorded.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(((Download) intent.getParcelableExtra("download")).getProgress());
            }
        }, new IntentFilter("message_progress"));
        DownloadedBookModel book = new DownloadedBookModel();
        book.contentId = "b102";
        // The intent from getDownloadService for b102 is handed to the same service instance that
        // already ran the update.
        service.onHandleIntent(DownloadService.getDownloadService(main, book));
        // Completion is seen as a progress of 100, then as a non-null row for b102 from the
        // downloaded-book DAO.
        Waits.until("the finished download", () -> progress.contains(100));
        Waits.until("the book in recently viewed", () -> Waits.db(db -> db.getDownloadedBookDao().getBook("b102")) != null);
    }
}
