/*
 * Shows paged search results for a query under a FloatingSearchView bar with a RecyclerView list.
 * newInstance packs the search type, query and availability flag into arguments, and onCreate
 * reads them back before the view is built. Each loadBooks call sends the query, page,
 * availability and type to SearchApi, appends the returned books to SearchAdapter and advances the
 * page. The scroll listener and the adapter's reload hook both trigger it. Submitting a new query
 * in the bar resets paging and counters before loading again, and tapping a result opens
 * BookFragment.
 */
package ru.synovia.urait.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.view.SearchInputView;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.SearchAdapter;
import ru.synovia.urait.api.SearchApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.EndlessRecyclerOnScrollListener;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.InfinityRecycleAdapter;
import ru.synovia.urait.core.MyApp;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.SearchModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class SearchContentsFragment extends BaseFragment {

    private static final String CURRENTQUERY = "currentquery";
    private static final String AVAILABLE = "available";

    private String currentQuery = "";
    /**
     * A value of 1 selects the available-books hint and analytics event; any other value uses the
     * catalog ones.
     */
    private int available;
    private static final String STYPE = "stype";
    private String stype = "";
    /**
     * Counts responses since the last reset that reported count > 0. It stays 0 only when no page
     * found anything.
     */
    private int ressearch = 0;
    private int page = 1;
    private RecyclerView recyclerView;
    /**
     * Pixel width reserved at the end of the search bar, computed from 50 dp in firstInitView.
     */
    private int MARGIN_FOR_THREE_DOT;
    private SearchInputView mSearchInput;

    SearchAdapter searchAdapter;
    FloatingSearchView floatingsearchview;
    TextView resultsearch;

    public static SearchContentsFragment newInstance(String stype, String currentQuery, int available) {
        SearchContentsFragment fragment = new SearchContentsFragment();
        Bundle args = new Bundle();
        args.putString(CURRENTQUERY, currentQuery);
        args.putInt(AVAILABLE, available);
        args.putString(STYPE, stype);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            available = getArguments().getInt(AVAILABLE);
            currentQuery = getArguments().getString(CURRENTQUERY);
            stype = getArguments().getString(STYPE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item so that nothing competes with the floating search bar, which
        // replaces the hidden action bar.
        menu.clear();
    }

    @Override
    public void firstInitView() {
        MARGIN_FOR_THREE_DOT = Utils.dptopx(getContext(), 50);
        resultsearch = rootView.findViewById(R.id.resultsearch);
        floatingsearchview = rootView.findViewById(R.id.floating_search);
        mSearchInput = floatingsearchview.findViewById(R.id.search_bar_text);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        searchAdapter = new SearchAdapter(getBaseActivity(), new InfinityRecycleAdapter.Reload() {
            @Override
            public void onReload() {
                loadBooks();
            }
        });
        searchAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The book id and title are read from view tags keyed by R.string.folder_id and
                // R.string.title.
                final String id_book = (String) view.getTag(R.string.folder_id);
                final String title_book = (String) view.getTag(R.string.title);
                getBaseActivity().newFragment(BookFragment.newInstance(title_book, id_book), R.layout.fragment_book, true);
            }
        });
        recyclerView.setAdapter(searchAdapter);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page) {
                loadBooks();
            }
        });
        floatingsearchview.setSearchBarTitle(currentQuery);
        // Deferred with post() until the bar has been measured, since getMeasuredWidth() is 0
        // before layout.
        floatingsearchview.post(new Runnable() {
            @Override
            public void run() {
                setThreeDotInSearch();
            }
        });
        floatingsearchview.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                Log.d("floatingsearchview onFocus");
                // On focus the full query replaces any shortened text; onFocusCleared shortens it
                // again.
                floatingsearchview.setSearchText(currentQuery);
            }

            @Override
            public void onFocusCleared() {
                setThreeDotInSearch();
            }
        });
        floatingsearchview.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                getBaseActivity().backFragmet();
            }
        });
    }

    // Cuts the shown query and appends "..." once it no longer fits into the search bar
    private void setThreeDotInSearch() {
        // For each i it measures the first i characters of the text currently shown. Once that
        // width reaches the bar width minus the margin, the text becomes the first i characters of
        // the query plus "...". If the shown text is shorter than the query, getTextBounds throws
        // IndexOutOfBoundsException, which is logged and leaves the text unchanged.
        try {
            Rect rect = new Rect();
            for (int i = 0; i < currentQuery.length(); i++) {
                mSearchInput.getPaint().getTextBounds(mSearchInput.getText().toString(), 0, i, rect);
                if (rect.width() >= mSearchInput.getMeasuredWidth() - MARGIN_FOR_THREE_DOT) {
                    mSearchInput.setText(currentQuery.substring(0, i) + "...");
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(e);
        }
    }

    private void loadBooks() {
        // The analytics event name follows the availability flag and always carries the current
        // query.
        if (available == 1) {
            MyApp.sendAnaliticsEvent("Book_Available_Search", "SearchText", currentQuery);
        } else {
            MyApp.sendAnaliticsEvent("Book_Catalog_Search", "SearchText", currentQuery);
        }
        new SearchApi(getContext()).request(currentQuery, page, available, stype).setCallBackApi(new ICallBackTApi<SearchModel>() {
            @Override
            public void onComplete(SearchModel model, Context context) {
                recyclerView.setVisibility(View.VISIBLE);
                // page advances after every successful response, but ressearch only when the
                // response has results. For example, a first response with count 0 leaves
                // ressearch at 0, so the "no results" text is shown.
                if (model.count > 0) {
                    ressearch++;
                }
                page++;
                searchAdapter.addItems(model.books);
                // Passes the server's total count to the adapter along with the appended books.
                searchAdapter.setServerListSize(model.count);
                searchAdapter.notifyDataSetChanged();
                resultsearch.setVisibility(View.GONE);
                if (ressearch == 0) {
                    if (available == 1) {
                        resultsearch.setText("Поиск не дал результатов.");
                    } else {
                        resultsearch.setText("Поиск не дал результатов.");
                    }
                    resultsearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onException(RequestException ex, Context context) {
                // Marks the page as failed in the adapter. When there is no internet connection,
                // the list is also hidden.
                searchAdapter.pageFailed();
                if (ex.code == RequestException.CODE_ERROR_NO_INTERNET) {
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }).run();
    }

    @Override
    public int setTitle() {
        return R.string.empty;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the action bar because the floating search bar acts as the toolbar.
        actionBar.hide();
        if (available == 1) {
            // The hint is changed only for available-books searches; otherwise the layout's
            // default stays.
            floatingsearchview.setSearchHint("Поиск в доступных книгах");
        }
        floatingsearchview.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                Log.d("floatingsearchview onSuggestionClicked", searchSuggestion.getBody());
            }

            @Override
            public void onSearchAction(String currentQuery) {
                Log.d("floatingsearchview onSearchAction", currentQuery);
                searchAdapter.clear();
                searchAdapter.notifyDataSetChanged();
                page = 1;
                // The qualified this is needed because the parameter shadows the field. stype is
                // cleared, so a new search no longer uses the type passed in the arguments.
                SearchContentsFragment.this.currentQuery = currentQuery;
                ressearch = 0;
                stype = "";
                loadBooks();

            }
        });
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_search;
    }

}
