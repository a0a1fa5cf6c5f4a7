/*
 * Shows one level of a folder catalog and lets the user move down through nested folders or start
 * a search. The folder id and title travel in the fragment arguments and are read back in
 * onCreate. firstInitView then loads that folder's children from the Room database through
 * RoomThread and builds the list adapter on the UI thread. Tapping a row pushes either another
 * instance of this fragment or a FolderContentsFragment. The search menu item slides a floating
 * search view in, and losing focus slides it out. showSearch and hideSearch hide or show the
 * action bar and shift the list so it sits below the search bar only while the bar is visible.
 */
package ru.synovia.urait.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.CatalogAdapter;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.MyDatabase;
import ru.synovia.urait.utils.Utils;

public class InnerCatalogFragment extends BaseFragment {
    private static final String FOLDER_ID = "folder_id";
    private static final String TITLE = "title";

    private String folderId;
    private String title;

    private RecyclerView recyclerView;

    /**
     * Stores the folder id and title in the argument bundle so they survive fragment recreation;
     * onCreate reads them back under the same keys.
     */
    public static InnerCatalogFragment newInstance(String folderId, String title) {
        InnerCatalogFragment fragment = new InnerCatalogFragment();
        Bundle args = new Bundle();
        args.putString(FOLDER_ID, folderId);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and that null folder id is what the database
        // query below receives.
        if (getArguments() != null) {
            folderId = getArguments().getString(FOLDER_ID);
            title = getArguments().getString(TITLE);
        }
    }

    /**
     * Passed as the third argument of SearchContentsFragment.newInstance, the slot where
     * MyBookFragment passes its search kind; nothing in this class changes it from 0.
     */
    int aviable = 0;

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_inner_catalog;
    }

    @Override
    public void firstInitView() {
        // onResume and the search menu handler both dereference mSearchView, so it has to be
        // assigned here before either runs.
        mSearchView = rootView.findViewById(R.id.floating_search_view);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {

            }

            @Override
            public void onFocusCleared() {
               // The search view is hidden only when the exit animation ends: hideSearch then
               // removes it, restores the action bar and resets the list margin. The bar therefore
               // stays on screen while it animates out.
               final Animation animationSet = AnimationUtils.loadAnimation(getContext(),R.anim.transend);
                mSearchView.startAnimation(animationSet);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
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




        // The query runs off the main thread inside RoomThread, and the adapter is only created in
        // the UI callback, so the list stays empty until the children of folderId arrive.
        new RoomThread<List<FoldersModel.FolderModel>>(mActivity, new RoomThread.Task<List<FoldersModel.FolderModel>>() {
            @Override
            public List<FoldersModel.FolderModel> inBackground(MyDatabase myDatabase) {
                return myDatabase.getFolderDao().getFolders(folderId);
            }
        }, new RoomThread.UiCallback<List<FoldersModel.FolderModel>>() {
            @Override
            public void runOnUIThread(List<FoldersModel.FolderModel> collectionUserModels) {
                final CatalogAdapter adapter = new CatalogAdapter(collectionUserModels, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each row's target comes from view tags keyed by these string resource
                        // ids, so the adapter must tag its rows under the same keys.
                        Boolean has_next_level = (Boolean) v.getTag(R.string.has_next_level);
                        String folder_id = (String) v.getTag(R.string.folder_id);
                        String title = (String) v.getTag(R.string.title);

                        // A folder with a further level opens another InnerCatalogFragment, so
                        // catalogs of any depth are walked by stacking this fragment; a folder
                        // without one opens its contents screen.
                        if (has_next_level) {
                            getBaseActivity().newFragment(InnerCatalogFragment.newInstance(folder_id, title), null, true);
                        } else {
                            getBaseActivity().newFragment(FolderContentsFragment.newInstance(folder_id, title), R.layout.fragment_folder_contents, true);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
            }
        });

    }

    /**
     * Returns an empty title resource; the actual title is the argument value, applied in
     * onResume.
     */
    @Override
    public int setTitle() {
        return R.string.empty;
    }

    FloatingSearchView mSearchView;

    @Override
    public void onResume() {
        super.onResume();
        setTitle(title);

        // The listener is set again on every resume, and each call replaces the previous one.
        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }

            @Override
            public void onSearchAction(String currentQuery) {
                // A submitted query opens a search with an empty first argument, the query and
                // aviable, then collapses the search UI.
                getBaseActivity().newFragment(SearchContentsFragment.newInstance("", currentQuery, aviable), R.layout.fragment_search, true);
                hideSearch();
            }
        });

    }

    private void showSearch() {
        actionBar.hide();
        FrameLayout.LayoutParams coor = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // With the action bar hidden, a 73 dp top margin keeps the list below the floating search
        // view. New MATCH_PARENT params replace whatever params the list had from the layout.
        coor.setMargins(0, Utils.dptopx(getContext(), 73), 0, 0);
        recyclerView.setLayoutParams(coor);

    }

    private void hideSearch() {
        actionBar.show();
        // Setting GONE here, rather than in onFocusCleared, lets the exit animation finish on a
        // visible view first.
        mSearchView.setVisibility(View.GONE);
        FrameLayout.LayoutParams coor = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        coor.setMargins(0, 0, 0, 0);
        recyclerView.setLayoutParams(coor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.catalog, menu);

        MenuItem item = menu.findItem(R.id.sort);
        // The shared catalog menu has a sort item, which this screen hides.
        item.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu is refreshed before the switch, so this also happens for items this fragment
        // does not handle.
        getBaseActivity().refreshMenu();
        switch (item.getItemId()) {
            case R.id.app_bar_search:
                // The search view is made visible before the entry animation starts. The list is
                // shifted at animation start, and focus is requested only once the slide-in has
                // finished.
                final Animation animationSet = AnimationUtils.loadAnimation(getContext(),R.anim.transstart);
                mSearchView.setVisibility(View.VISIBLE);
                mSearchView.startAnimation(animationSet);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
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
        // Unhandled items return false so the default menu handling still runs.
        return false;
    }
}
