/*
 * Shows the books of one folder as an endlessly scrolling list, fetched page by page from
 * FoldersContentsApi in the chosen sort order. The page counter and currnetSort are shared by the
 * scroll listener, the adapter's reload callback and the sort menu. The menu clears the list,
 * resets page to 1 and reloads, while onCreateOptionsMenu restores the sort saved in shared
 * preferences as a menu item id. A floating search view slides in from the search menu item,
 * pushes the list down while it is shown, and hands queries to SearchContentsFragment. An empty
 * first page of one specially titled folder is replaced by a message whose link fires a view
 * intent.
 */
package ru.synovia.urait.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.BooksAdapter;
import ru.synovia.urait.api.FoldersContentsApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.EndlessRecyclerOnScrollListener;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.InfinityRecycleAdapter;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.FolderContentsModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class FolderContentsFragment extends BaseFragment {
    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private static final String FOLDER_ID = "folder_id";
    private static final String TITLE = "title";

    private String folderId;
    private String title;
    /**
     * The next page to request. It starts at 1, advances only after a page is added to the
     * adapter, and returns to 1 when the sort changes.
     */
    private int page = 1;
    FloatingSearchView mSearchView;
    /**
     * Passed unchanged as the third argument of SearchContentsFragment.newInstance; nothing in
     * this class changes it from 0.
     */
    int aviable = 0;

    SearchView searchview;

    private RecyclerView recyclerView;
    private BooksAdapter booksAdapter;
    /**
     * The sort used by scroll-triggered and reload-triggered loads. It starts as NAME in
     * firstInitView and is replaced from the saved preference in onCreateOptionsMenu.
     */
    private FoldersContentsApi.Sort currnetSort;

    public FolderContentsFragment() {
    }

    public static FolderContentsFragment newInstance(String folder_id, String title) {
        FolderContentsFragment fragment = new FolderContentsFragment();
        Bundle args = new Bundle();
        args.putString(FOLDER_ID, folder_id);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            folderId = getArguments().getString(FOLDER_ID);
            title = getArguments().getString(TITLE);
        }
    }

    @Override
    public void firstInitView() {
        mSearchView = rootView.findViewById(R.id.floating_search_view);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
            }
            @Override
            public void onFocusCleared() {
                // Losing focus plays the exit animation, and hideSearch runs only when it ends.
                // Hiding earlier would make the search view GONE before the slide could be seen.
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.transend);
                mSearchView.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideSearch();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        currnetSort = FoldersContentsApi.Sort.NAME;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter calls this to retry. Because page is not advanced on failure, the retry asks
        // for the same page again, in the current sort.
        booksAdapter = new BooksAdapter(getBaseActivity(), new InfinityRecycleAdapter.Reload() {
            @Override
            public void onReload() {
                loadBooks(currnetSort);
            }
        });
        booksAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Folder id and title come from view tags keyed by string resource ids.
                // BookFragment.newInstance takes them title first.
                String folder_id = (String)view.getTag(R.string.folder_id);
                String title = (String)view.getTag(R.string.title);
                getBaseActivity().newFragment(BookFragment.newInstance(title, folder_id), R.layout.fragment_book, true);
            }
        });
        recyclerView.setAdapter(booksAdapter);

        // The fragment's own page counter decides which page is fetched; the listener's
        // currentPage argument is ignored.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int currentPage) {
                loadBooks(currnetSort);
            }
        });

    }

    /**
     * Requests the page held in page for folderId. The callbacks below are the only place page
     * advances, and only on the list branch.
     */
    private void loadBooks(FoldersContentsApi.Sort sort) {
        Log.d("loadBooks", page);
        FoldersContentsApi foldersContentsApi = new FoldersContentsApi(getContext());
        ICallBackTApi callBackApi = new ICallBackTApi<FolderContentsModel>() {
            @Override
            public void onComplete(FolderContentsModel result, Context context) {
                Log.d("title",page, result.count,title);
                // The message replaces the list only when the first page of the folder with
                // exactly this title is empty. An empty first page of any other folder takes the
                // else branch, which still advances page.
                if ((page == 1 && result.count == 0 && title.equals("ИКПП"))) {
                    recyclerView.setVisibility(View.GONE);
                    TextView txt_message_ikpp = rootView.findViewById(R.id.txt_message_ikpp);
                    txt_message_ikpp.setVisibility(View.VISIBLE);
                    setTextViewHTML(txt_message_ikpp,"ИКПП — это индивидуальная книжная полка преподавателя, которая позволяет получить бесплатный доступ к учебникам по своим дисциплинам. Подробнее — <a href='https://publisher.example/about_ikpp'>https://publisher.example/about_ikpp</a>");
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    page++;
                    booksAdapter.addItems(result.books);
                    // The server's total count is handed to the adapter along with the new books.
                    booksAdapter.setServerListSize(result.count);
                    booksAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onException(RequestException e, Context context) {
                // The adapter is told that the page failed. With no internet the list is hidden as
                // well.
                booksAdapter.pageFailed();
                if (e.code == RequestException.CODE_ERROR_NO_INTERNET)
                    recyclerView.setVisibility(View.GONE);
                Log.d(e);
            }
        };
        foldersContentsApi.request(folderId, page,sort).setCallBackApi(callBackApi).run();

    }
    /**
     * Replaces an HTML link span with a ClickableSpan covering the same start, end and flags. A
     * click fires an ACTION_VIEW intent for a fixed address rather than the span's own URL. The
     * URLSpan is removed so that only the new handler reacts.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://publisher.example/about_ikpp"));
                startActivity(intent);
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }


    /**
     * Parses the HTML, converts every link span through makeLinkClickable, and sets
     * LinkMovementMethod, without which a TextView does not pass taps to ClickableSpans.
     */
    protected void setTextViewHTML(TextView label, String html)
    {

        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        label.setText(strBuilder);
        label.setMovementMethod(LinkMovementMethod.getInstance());
    }




    @Override
    public void onResume() {
        super.onResume();
        // The folder title from the arguments replaces the empty resource title that setTitle
        // returns.
        setTitle(title);
        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
            }

            @Override
            public void onSearchAction(String query) {
                // Submitting a query opens the search screen with an empty first argument, the
                // query and aviable, and then hides the search view.
                getBaseActivity().newFragment(SearchContentsFragment.newInstance("", query, aviable), R.layout.fragment_search, true);
                hideSearch();
            }
        });
    }

    /**
     * Hides the action bar and gives the list a 73 dp top margin, converted to pixels, so that its
     * first rows sit below the floating search view.
     */
    private void showSearch() {
        actionBar.hide();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, Utils.dptopx(getContext(), 73), 0, 0);
        recyclerView.setLayoutParams(params);
    }

    /**
     * Reverses showSearch: the action bar returns, the search view is set GONE and the list margin
     * goes back to 0.
     */
    private void hideSearch() {
        actionBar.show();

        mSearchView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        recyclerView.setLayoutParams(params);
    }

    //menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.catalog, menu);

        // All four sort titles are first set plain; the saved choice is then set again in bold.
        menu.findItem(R.id.action_sort_author).setTitle(setStyletext("Сортировать по автору", false));
        menu.findItem(R.id.action_sort_name).setTitle(setStyletext("Сортировать по названию", false));
        menu.findItem(R.id.action_sort_year).setTitle(setStyletext("Сортировать по году", false));
        menu.findItem(R.id.action_sort_date).setTitle(setStyletext("Сортировать по дате", false));

        // The saved value is a menu item id. A value of 0 (nothing chosen yet), or an id not found
        // in this menu, falls back to bolding the name sort. Such a value also matches no case in
        // the switch below, so currnetSort keeps its previous value.
        int sort = Utils.getSharedPreferences(getContext()).getInt("sort", 0);
        if (sort == 0 || menu.findItem(sort) == null) {
            menu.findItem(R.id.action_sort_name).setTitle(setStyletext("Сортировать по названию", true));
        } else {
            menu.findItem(sort).setTitle(setStyletext(menu.findItem(sort).getTitle().toString(), true));
        }

        switch (sort) {
            case R.id.action_sort_name:
                currnetSort = FoldersContentsApi.Sort.NAME;
                break;
            case R.id.action_sort_author:
                currnetSort = FoldersContentsApi.Sort.AUTHOR;
                break;
            case R.id.action_sort_year:
                currnetSort = FoldersContentsApi.Sort.YEAR;
                break;
            case R.id.action_sort_date:
                currnetSort = FoldersContentsApi.Sort.DATE;
                break;
        }

    }

    //Выделение выбранного пункта жирным шрифтом
    private Spannable setStyletext(String text, boolean is_selected) {
        // The bold span covers the whole string, from 0 to its length, only when the item is
        // selected; otherwise the text is returned plain.
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        if (is_selected)
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(item.getItemId());
        getBaseActivity().refreshMenu();
        switch (item.getItemId()) {
            case R.id.action_sort_name:
                // Each sort item saves its id, empties the adapter, resets page to 1 and loads the
                // first page, passing that sort directly.
                Utils.getSharedPreferencesEditor(getContext()).putInt("sort", item.getItemId()).commit();
                booksAdapter.clear();
                booksAdapter.notifyDataSetChanged();
                page = 1;
                loadBooks(FoldersContentsApi.Sort.NAME);
                return true;
            case R.id.action_sort_author:
                Utils.getSharedPreferencesEditor(getContext()).putInt("sort", item.getItemId()).commit();
                booksAdapter.clear();
                booksAdapter.notifyDataSetChanged();
                page = 1;
                loadBooks(FoldersContentsApi.Sort.AUTHOR);
                return true;
            case R.id.action_sort_year:
                Utils.getSharedPreferencesEditor(getContext()).putInt("sort", item.getItemId()).commit();
                booksAdapter.clear();
                booksAdapter.notifyDataSetChanged();
                page = 1;
                loadBooks(FoldersContentsApi.Sort.YEAR);
                return true;
            case R.id.action_sort_date:
                Utils.getSharedPreferencesEditor(getContext()).putInt("sort", item.getItemId()).commit();
                booksAdapter.clear();
                booksAdapter.notifyDataSetChanged();
                page = 1;
                loadBooks(FoldersContentsApi.Sort.DATE);
                return true;
            case R.id.app_bar_search:
                // The view is made visible before the entry animation starts so that the animation
                // shows. showSearch runs at animation start, and focus is requested once the
                // animation ends.
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.transstart);
                mSearchView.setVisibility(View.VISIBLE);
                mSearchView.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        showSearch();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSearchView.setSearchFocused(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                return true;
        }
        // Returning false for other ids leaves them to other menu handlers.
        return false;
    }


    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_folder_contents;
    }

    @Override
    public int setTitle() {
        // An empty title resource, because onResume sets the real folder title.
        return R.string.empty;
    }
}
