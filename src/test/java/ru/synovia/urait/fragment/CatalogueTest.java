/*
 * Robolectric tests of the catalogue screens: folder navigation, book lists loaded page by page,
 * the sort order, the message for the ИКПП folder, search, the links on a book card and the My
 * books counts. Lists are checked through their RecyclerView: items gives the adapter's count only
 * once InfinityRecycleAdapter reports no more pages, and row and titles bind rows by hand so that
 * every item can be read, not only those laid out. Fragments are opened through the bottom
 * navigation or MainActivity.newFragment, and Waits.until pumps the main looper while the server's
 * pages arrive.
 */
package ru.synovia.urait.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.synovia.urait.MainActivity;
import ru.synovia.urait.R;
import ru.synovia.urait.Screens;
import ru.synovia.urait.Waits;
import ru.synovia.urait.core.InfinityRecycleAdapter;
import ru.synovia.urait.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Gives -1 while the count is not final, either because no adapter is set yet or because more
     * pages remain; so 11 rows with hasMore true give -1, and 14 rows with hasMore false give 14.
     */
    private static int items(View root) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        return list.getAdapter() == null ? -1 : ((InfinityRecycleAdapter<?>) list.getAdapter()).hasMore() ? -1 : list.getAdapter().getItemCount();
    }

    private static String firstTitle(View root) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        // Only the first laid-out child is read; an empty list or a row with no title view gives
        // an empty string, so a wait keeps polling.
        TextView title = list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    @Test
    public void foldersOpenSubFoldersThenABookListLoadedPageByPage() {
        MainActivity main = Screens.started();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_catalog);
        View catalog = Screens.waitFor(main, CatalogFragment.class).getView();
        Screens.tapRow(catalog, R.id.recycler_view, "Естественные науки");
        Screens.tapRow(Screens.waitFor(main, InnerCatalogFragment.class).getView(), R.id.recycler_view, "Математика");
        // Both folder levels use InnerCatalogFragment, so the title argument is checked to be sure
        // the second one is on screen before its row is tapped.
        Waits.until("Математика", () -> Screens.current(main).getArguments().getString("title").equals("Математика"));
        Screens.tapRow(Screens.waitFor(main, InnerCatalogFragment.class).getView(), R.id.recycler_view, "Высшая математика");
        View books = Screens.waitFor(main, FolderContentsFragment.class).getView();
        RecyclerView list = books.findViewById(R.id.recycler_view);
        Waits.until("the first page", () -> list.getAdapter().getItemCount() > 1);
        // 11 items: the ten books of page 1 plus the loading row at position 10.
        assertEquals(11, list.getAdapter().getItemCount());
        // Bringing the loading row into view asks for the next page.
        list.scrollToPosition(10);
        Waits.until("all 14 books", () -> items(books) == 14);
        list.scrollToPosition(13);
        // At the last book nothing more is asked for and the count stays 14.
        Waits.until("no further page", () -> items(books) == 14);
    }

    /** The row at a position, bound as the list binds it. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creating and binding through the adapter, as the RecyclerView would, makes any position
        // readable and clickable without scrolling it into view.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return row.itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows with no title view are skipped.
            TextView title = row(list, i).findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void theLoadingRowAsksOncePerPageAndBackFromABookKeepsTheList() {
        MainActivity main = Screens.started();
        // The folder list is opened from its id and title, without tapping through the catalogue.
        main.newFragment(FolderContentsFragment.newInstance("f1", "Естественные науки"), R.layout.fragment_folder_contents, true);
        View books = Screens.waitFor(main, FolderContentsFragment.class).getView();
        RecyclerView list = books.findViewById(R.id.recycler_view);
        Waits.until("the first page", () -> list.getAdapter().getItemCount() == 11);

        // offline, page 2 fails at once; a tap asks for it again
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        row(list, 10).performClick();
        // The saved network is put back before the next taps.
        shadowOf(cm).setActiveNetworkInfo(network);
        // two taps while page 2 is on its way ask for it once
        View loading = row(list, 10);
        loading.performClick();
        loading.performClick();
        // 21 items: the twenty books of two pages plus the loading row, since this folder has 23
        // books.
        Waits.until("page 2", () -> list.getAdapter().getItemCount() == 21);

        list.scrollToPosition(12);
        // A view holder exists only once the scrolled position has been laid out, so the wait
        // comes before the click.
        Waits.until("a book of page 2", () -> list.findViewHolderForAdapterPosition(12) != null);
        // The titles are taken before the book is opened, to compare with the list shown after
        // going back.
        List<String> shown = titles(list);
        list.findViewHolderForAdapterPosition(12).itemView.performClick();
        Screens.waitFor(main, BookFragment.class);
        main.onBackPressed();
        View back = Screens.waitFor(main, FolderContentsFragment.class).getView();
        RecyclerView again = back.findViewById(R.id.recycler_view);
        // The same titles in the same order show that both loaded pages came back without loading
        // from page one again.
        assertEquals(shown, titles(again));
        again.scrollToPosition(20);
        // The third page brings the total to 23, with no loading row left.
        Waits.until("all 23 books", () -> items(back) == 23);
        // 23 distinct titles show that no page was added twice.
        assertEquals(23, new HashSet<>(titles(again)).size());
    }

    @Test
    public void aChosenSortReordersTheBooksAndIsRemembered() {
        MainActivity main = Screens.started();
        main.newFragment(FolderContentsFragment.newInstance("f111", "Высшая математика"), R.layout.fragment_folder_contents, true);
        FolderContentsFragment fragment = Screens.waitFor(main, FolderContentsFragment.class);
        // The list starts sorted by name, with this title first.
        Waits.until("sorted by name", () -> firstTitle(fragment.getView()).equals("Аналитическая геометрия"));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_year));
        Waits.until("sorted by year", () -> firstTitle(fragment.getView()).equals("Высшая математика для экономистов"));
        // The choice is saved as the menu item's id under the sort key.
        assertEquals(R.id.action_sort_year, Utils.getSharedPreferences(main).getInt("sort", 0));

        // A new fragment for the same folder has to read the saved sort and show the year order
        // with no menu choice.
        main.newFragment(FolderContentsFragment.newInstance("f111", "Высшая математика"), R.layout.fragment_folder_contents, true);
        // Without this wait, waitFor could hand back the old fragment still on screen.
        Waits.until("a new list", () -> Screens.current(main) != fragment);
        FolderContentsFragment again = Screens.waitFor(main, FolderContentsFragment.class);
        Waits.until("sorted by year again", () -> firstTitle(again.getView()).equals("Высшая математика для экономистов"));
    }

    @Test
    public void anEmptyTeacherShelfExplainsItselfInsteadOfAnEmptyList() {
        MainActivity main = Screens.started();
        main.newFragment(FolderContentsFragment.newInstance("f3", "ИКПП"), R.layout.fragment_folder_contents, true);
        View shelf = Screens.waitFor(main, FolderContentsFragment.class).getView();
        // The list is hidden instead of being shown empty.
        Waits.until("the message", () -> shelf.findViewById(R.id.txt_message_ikpp).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shelf.findViewById(R.id.recycler_view).getVisibility());
        assertTrue(Screens.text(shelf, R.id.txt_message_ikpp).startsWith("ИКПП — это индивидуальная книжная полка"));
    }

    @Test
    public void theSearchBarFindsBooksAndSaysWhenNothingMatches() {
        MainActivity main = Screens.started();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_catalog);
        // The catalogue's search view hands the query on to a separate results fragment.
        Screens.search(Screens.waitFor(main, CatalogFragment.class).getView().findViewById(R.id.floating_search_view), "анализ");
        View results = Screens.waitFor(main, SearchContentsFragment.class).getView();
        // At least four matches are expected; more do not fail the test.
        Waits.until("found books", () -> ((RecyclerView) results.findViewById(R.id.recycler_view)).getAdapter().getItemCount() >= 4);
        // The no-results text stays hidden while books are found.
        assertEquals(View.GONE, results.findViewById(R.id.resultsearch).getVisibility());

        // The results fragment has its own search view, so the second query is run from there.
        Screens.search(results.findViewById(R.id.floating_search), "квантовая хромодинамика");
        Waits.until("no results", () -> results.findViewById(R.id.resultsearch).getVisibility() == View.VISIBLE);
        assertEquals("Поиск не дал результатов.", Screens.text(results, R.id.resultsearch));
        // A query with no match also leaves the list empty.
        assertEquals(0, ((RecyclerView) results.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /**
     * A card counts as loaded once its schools container holds one child; it is called again after
     * each back press to take the card's current view.
     */
    private static View card(MainActivity main) {
        View card = Screens.waitFor(main, BookFragment.class).getView();
        Waits.until("the card", () -> ((ViewGroup) card.findViewById(R.id.schools)).getChildCount() == 1);
        return card;
    }

    @Test
    public void aBooksTopicSchoolAndAuthorListTheirBooks() {
        MainActivity main = Screens.started();
        main.newFragment(BookFragment.newInstance("Линейная алгебра", "b101"), R.layout.fragment_book, true);

        ((ViewGroup) card(main).findViewById(R.id.tags)).getChildAt(0).performClick();
        View topic = Screens.waitFor(main, SearchContentsFragment.class).getView();
        // Seven books on the topic, counted only once paging has ended.
        Waits.until("the books on algebra", () -> items(topic) == 7);
        main.onBackPressed();

        ((ViewGroup) card(main).findViewById(R.id.schools)).getChildAt(0).findViewById(R.id.text).performClick();
        View school = Screens.waitFor(main, SearchContentsFragment.class).getView();
        Waits.until("the school's books", () -> items(school) == 5);
        main.onBackPressed();

        ((ViewGroup) card(main).findViewById(R.id.author)).getChildAt(0).findViewById(R.id.text).performClick();
        View author = Screens.waitFor(main, AuthorBookFragment.class).getView();
        Waits.until("the author's books", () -> items(author) == 9);
        // The action bar title names the author taken from the card.
        assertEquals("Книги автора: Иванов Иван Иванович", main.getSupportActionBar().getTitle());
    }

    @Test
    public void myBooksShowsTheUsersCountsAndFolders() {
        // A logged-in user, so My books shows this account's counts.
        MainActivity main = Screens.loggedIn("ivanov@example.ru", "secret1");
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_book);
        View my = Screens.waitFor(main, MyBookFragment.class).getView();
        Waits.until("the counts", () -> Screens.text(my, R.id.count_purchases).equals("1"));
        assertEquals("5", Screens.text(my, R.id.count_avalibale));
        // This label is the one shown to a logged-in user.
        assertEquals("Выбрать книгу", Screens.text(my, R.id.btn_enter));

        my.findViewById(R.id.btn_purchases).performClick();
        View purchases = Screens.waitFor(main, FolderContentsFragment.class).getView();
        // The purchases open as a folder list holding one book.
        Waits.until("the purchase", () -> items(purchases) == 1);
        main.onBackPressed();

        // After going back, the My books fragment is looked up again, since its view is a new one.
        Screens.waitFor(main, MyBookFragment.class).getView().findViewById(R.id.btn_avalibale).performClick();
        View available = Screens.waitFor(main, AvalibaleCatalogFragment.class).getView();
        // The subscription folder is chosen by the text of its row and lists four books.
        Screens.tapRow(available, R.id.recycler_view, "Подписка");
        View subscription = Screens.waitFor(main, FolderContentsFragment.class).getView();
        Waits.until("the subscription", () -> items(subscription) == 4);
    }
}
