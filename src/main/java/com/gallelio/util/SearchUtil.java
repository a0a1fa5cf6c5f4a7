/*
 * Drives a full-text search panel over a book's spine documents: the floating search bar takes a
 * query, each spine file under the app's files directory is read and scanned, and hits are listed
 * as snippets in a RecyclerView. A search only starts after compliteSaveTextAllBook() marks the
 * book text as ready; an earlier query is held in isNeedSearch and replayed then. The scan runs in
 * an AsyncTask whose background step reads the links given to setSpineReferenceList and whose
 * UI-thread step fills the adapter and reports the count. show() and hide() toggle the panel and
 * apply the saved day, sunrise or night colors.
 */
package com.gallelio.util;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.view.SearchInputView;
import com.gallelio.Config;
import com.gallelio.ui.folio.adapter.SearchAdapter;
import com.gallelio.ui.folio.model.ResultSearchModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.readium.r2_streamer.model.publication.link.Link;

import ru.calsazo.reader.R;

import trikita.log.Log;

public class SearchUtil {

    private final Context mContext;
    private View mSearchView;
    private View.OnClickListener mItemClick;
    private List<Link> mSpineReferenceList = new ArrayList<>();
    /**
     * Set to true by compliteSaveTextAllBook; while false, search() defers the query instead of
     * starting a task.
     */
    public boolean isSaveTextAllBook;
    /**
     * Written by the background task when a scan starts and read on the UI thread to log elapsed
     * milliseconds.
     */
    private long dateStart;
    private RecyclerView recyclerView;
    private SearchInputView mSearchInput;
    private SearchAdapter searchAdapter;
    private View progressBar;
    private TextView resultsearch;
    private FloatingSearchView floatingsearchview;
    /**
     * Holds at most one pending query; a later deferred search overwrites an earlier one.
     */
    private String isNeedSearch;

    public SearchUtil(Context context, View searchView, View.OnClickListener onItemClick) {
        mItemClick = onItemClick;
        mContext = context;
        mSearchView = searchView;
        // The views must be bound here before any other method runs, since they all use the fields
        // initView fills.
        initView();
    }

    public boolean isShow() {
        return mSearchView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        Config config = AppUtil.getSavedConfig(mContext);

        // The three mode checks run in sequence, so if more than one were true the last matching
        // one, night, would decide the colors.
        if (config.isDayMode()) {
            mSearchView.setBackgroundColor(Color.WHITE);
            resultsearch.setTextColor(Color.BLACK);
        }

        if (config.isSunriseMode()) {
            mSearchView.setBackgroundResource(R.color.sunrise);
            resultsearch.setTextColor(Color.BLACK);
        }

        if (config.isNightMode()) {
            mSearchView.setBackgroundResource(R.color.night);
            resultsearch.setTextColor(Color.WHITE);
        }

        mSearchView.setVisibility(View.VISIBLE);

        if (searchAdapter != null) {
            searchAdapter.setConfig(config);
            searchAdapter.notifyDataSetChanged();
        }

        Log.d("searchAdapter", searchAdapter.getItemCount());

        // Focus goes to the input only when there are no earlier results, so a reopened panel
        // keeps showing its list.
        if (searchAdapter == null || searchAdapter.getItemCount() == 0) {
            mSearchInput.requestFocus();
        }
    }

    public void hide() {
        mSearchView.setVisibility(View.GONE);
        // Also hides the no-results label, so it does not linger when the panel is shown again.
        resultsearch.setVisibility(View.GONE);
    }

    public void clearSearchFocus() {
        floatingsearchview.clearSearchFocus();
    }

    public void setSpineReferenceList(List<Link> spineReferenceList) {
        mSpineReferenceList = spineReferenceList;
    }

    private void initView() {
        floatingsearchview = mSearchView.findViewById(R.id.floating_search);
        recyclerView = mSearchView.findViewById(R.id.recycler_view);
        progressBar = mSearchView.findViewById(R.id.progressBar);
        resultsearch = mSearchView.findViewById(R.id.resultsearch);

        // The text field lives inside the library's own layout, so it is found by the library's
        // resource id rather than this app's.
        mSearchInput = floatingsearchview.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);

        resultsearch.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mSearchView.getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        searchAdapter = new SearchAdapter();
        searchAdapter.setOnItemClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs first, then the panel is hidden; the list and the
                // no-results label are left as they are.
                mItemClick.onClick(v);
                mSearchView.setVisibility(View.GONE);
            }
        });

        recyclerView.setAdapter(searchAdapter);

        floatingsearchview.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

                Log.d("floatingsearchview onSuggestionClicked",searchSuggestion.getBody());


            }

            @Override
            public void onSearchAction(String currentQuery) {
                // collapse runs of spaces into a single space
                String curr = currentQuery.replace("      ", " ");
                curr = curr.replace("     ", " ");
                curr = curr.replace("    ", " ");
                curr = curr.replace("   ", " ");
                curr = curr.replace("  ", " ");

                Log.d("floatingsearchview onSearchAction",curr.trim());


                // Length is measured after trimming, so "  ab  " counts as two characters and is
                // rejected.
                if (curr.trim().length() < 3) {
                    Toast.makeText(mContext, "Не менее 3-х символов", Toast.LENGTH_LONG).show();
                } else {
                    // Lowercasing here pairs with the lowercase copy of each page in searchInPage,
                    // making the match case-insensitive.
                    search(curr.trim().toLowerCase());
                }
            }
        });

        floatingsearchview.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                hide();
            }
        });

    }

    /**
     * Marks the book text as searchable and replays a query deferred by search(), clearing it so
     * it runs only once.
     */
    public void compliteSaveTextAllBook(){
        isSaveTextAllBook = true;

        if (isNeedSearch != null) {
            search(isNeedSearch);
            isNeedSearch = null;
        }
    }

    private void search(String query) {

        // A null list ends the call before the progress bar is shown, so the panel stays in its
        // previous state.
        if(mSpineReferenceList == null) return;

        resultsearch.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // The progress bar stays visible while a query is deferred and is hidden only when a
        // task's onPostExecute runs.
        progressBar.setVisibility(View.VISIBLE);
        if (isSaveTextAllBook) {
            new SearchTask().execute(query);
        } else {
            // book text not ready yet; run the search once it is saved
            isNeedSearch = query;
            Toast.makeText(mContext, "Идет подготовка книги к поиску. Подождите...", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Finds each non-overlapping occurrence of query in text and returns one result per hit,
     * numbered from 1 within the page.
     */
    private ArrayList<ResultSearchModel> searchInPage(String href, String text, String query) {

        // Starting both positions at minus the query length makes the first indexOf search from
        // index 0.
        int offset = -query.length();
        int indexNext = -query.length();
        int count = 0;
        ArrayList<ResultSearchModel> result = new ArrayList<>();
        String textLC = text.toLowerCase();
        // Each search resumes just past the previous match, so in "aaaa" the query "aa" hits at 0
        // and 2, not 0, 1 and 2. In "xabyab" the query "ab" hits at 1 and 4, and each snippet is
        // the whole six characters.
        while (textLC.indexOf(query, indexNext + query.length()) >= 0) {
            offset = textLC.indexOf(query, offset + query.length());
            int startIndex = getStartIndex(offset);
            indexNext = offset;
            count++;
            ResultSearchModel resultSearchModel = new ResultSearchModel();
            resultSearchModel.href = href;
            resultSearchModel.searchText = query;
            // Matching uses the lowercase copy, but the snippet is cut from the original text and
            // keeps its case; it spans up to 50 characters on each side of the match.
            resultSearchModel.text = text.substring(startIndex, getFinishIndex(offset + query.length(), text.length()));
            resultSearchModel.numberInPage = count;
            result.add(resultSearchModel);
        }
        return result;
    }

    class SearchTask extends AsyncTask<String, Void, ArrayList<ResultSearchModel>> {
        private String searchText = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ArrayList<ResultSearchModel> doInBackground(String... strings) {
            searchText = strings[0];
            dateStart = new Date().getTime();
            ArrayList<ResultSearchModel> result = new ArrayList<>();
            // Pages are scanned in list order, so results come out grouped by page in that order.
            for (Link link : mSpineReferenceList) {
                String text = readFileAsString(link.href);
                result.addAll(searchInPage(link.href, text, strings[0]));
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ResultSearchModel> strings) {
            super.onPostExecute(strings);
            searchAdapter.setConfig(AppUtil.getSavedConfig(mContext));
            searchAdapter.setDataList(strings);
            searchAdapter.setSearchText(searchText);
            searchAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The list is shown even when empty, with the no-results label made visible alongside
            // it.
            if (strings.size() == 0) {
                resultsearch.setVisibility(View.VISIBLE);
            }
            long dateFinish = new Date().getTime();

            Toast.makeText(mContext, "Найдено результатов: " + strings.size(), Toast.LENGTH_LONG).show();

            Log.d("search", "Поиск время - " + (dateFinish - dateStart));
            Log.d("search", "Поиск количество - " + strings.size());
        }

    }


    /**
     * Resolves fileName against the app's files directory and joins its lines without separators,
     * since readLine drops line terminators; on any failure it logs and returns what was read so
     * far, which may be an empty string.
     */
    public String readFileAsString(String fileName) {
        StringBuilder text = new StringBuilder();
        try {
            File file = new File(mContext.getFilesDir(), fileName);

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            }
        } catch (Exception e) {
            Log.e("readFileAsString", fileName, e);
        }
        return text.toString();
    }


    private int getFinishIndex(int i, int length) {
        // Clamps to the text end: with i = 100 and length 130 the result is 130, with length 200
        // it is 150.
        return i + 50 < length ? i + 50 : length;
    }

    private int getStartIndex(int i) {
        // Clamps to the text start: i = 120 gives 70, while i = 30 or exactly 50 gives 0.
        return i > 50 ? i - 50 : 0;
    }


}
