/*
 * Top-level catalog screen. It loads the folders of one category from the local database into a
 * CatalogAdapter and, on each resume, hides the action bar and wires up a floating search box.
 * firstInitView runs the query through RoomThread and routes each tap by the row's hasNextLevel
 * tag. Submitting a search opens SearchContentsFragment with the query, and focus changes save and
 * restore the typed text through resultSearch.
 */
package ru.synovia.urait.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.CatalogAdapter;
import ru.synovia.urait.adapter.SearchAdapter;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.MyDatabase;

public class CatalogFragment extends BaseFragment {
    private static final String CATEGORY = "category";
    private int category;
    private RecyclerView recyclerView;
    private SearchAdapter searchAdapter;
    private int page = 1;
    FloatingSearchView mSearchView;
    /**
     * Holds the query text while the search box is unfocused, so the text can be put back when
     * focus returns.
     */
    String resultSearch;
    /**
     * Passed as the third argument to SearchContentsFragment.newInstance on each search; nothing
     * in this class changes it from 0.
     */
    int aviable = 0;

    public static CatalogFragment newInstance(int category) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putInt(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    public CatalogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getInt(CATEGORY);
        }
    }

    @Override
    public int setTitle() {
        return R.string.title_catalog;
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_catalog;
    }

    @Override
    public void firstInitView() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        new RoomThread<>(getActivity(), new RoomThread.Task<List<FoldersModel.FolderModel>>() {
            @Override
            public List<FoldersModel.FolderModel> inBackground(MyDatabase database) {
                return database.getFolderDao().getFolders(category);
            }
        }, new RoomThread.UiCallback<List<FoldersModel.FolderModel>>() {
            @Override
            public void runOnUIThread(List<FoldersModel.FolderModel> list) {
                CatalogAdapter catalogAdapter = new CatalogAdapter(list, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Boolean hasNextLevel = (Boolean) view.getTag(R.string.has_next_level);
                        String folderId = (String) view.getTag(R.string.folder_id);
                        String title = (String) view.getTag(R.string.title);
                        // A folder with a next level opens InnerCatalogFragment; otherwise
                        // FolderContentsFragment lists its contents. The id and title come from
                        // the row's tags.
                        if (hasNextLevel) {
                            getBaseActivity().newFragment(InnerCatalogFragment.newInstance(folderId, title),
                                    null, true);
                        } else {
                            getBaseActivity().newFragment(FolderContentsFragment.newInstance(folderId, title),
                                    null, true);
                        }
                    }
                });
                recyclerView.setAdapter(catalogAdapter);
            }
        });

    }

    /**
     * Rebuilds the list with a fresh database query and a new adapter, then reruns onResume so the
     * action bar is hidden again and the search listeners are set again.
     */
    @Override
    public void update() {
        super.update();
        firstInitView();
        onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search view takes the place of the action bar; rootView must already contain
        // floating_search_view when this runs.
        actionBar.hide();
        mSearchView = rootView.findViewById(R.id.floating_search_view);

        // Picking a suggestion only clears the text. A submitted query opens
        // SearchContentsFragment with an empty first argument, the query and aviable.
        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                mSearchView.setSearchText("");
            }

            @Override
            public void onSearchAction(String currentQuery) {
                getBaseActivity().newFragment(SearchContentsFragment.newInstance("", currentQuery, aviable),
                        R.layout.fragment_folder_contents, true);
            }
        });

        // Losing focus saves the query into resultSearch and empties the box, and regaining focus
        // restores it. For example, type "history" and tap away, and the box is empty while
        // resultSearch holds "history"; tap back, and "history" returns.
        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                mSearchView.setSearchText(resultSearch);
            }

            @Override
            public void onFocusCleared() {
                resultSearch = mSearchView.getQuery();
                mSearchView.setSearchText("");
            }
        });

    }
}
