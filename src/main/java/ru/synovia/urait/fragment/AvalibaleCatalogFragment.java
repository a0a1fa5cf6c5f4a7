/*
 * Lists the catalog folders of one category, read from the local database, and opens either a
 * deeper catalog screen or a contents screen for the folder that is tapped. firstInitView runs the
 * query through RoomThread. The background task reads the folders and, for category 1, appends one
 * grouping folder built from the category 4 folders. The UI callback wraps the list in a
 * CatalogAdapter, whose click listener routes each tap by the row's tags.
 */
package ru.synovia.urait.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.CatalogAdapter;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.MyDatabase;

import trikita.log.Log;

public class AvalibaleCatalogFragment extends BaseFragment {
    private static final String CATEGORY = "category";
    private int category;
    private RecyclerView recyclerView;


    /**
     * The category int is the only argument; onCreate reads it back, and it stays 0 when no
     * arguments were set.
     */
    public static AvalibaleCatalogFragment newInstance(int category) {
        AvalibaleCatalogFragment fragment = new AvalibaleCatalogFragment();
        Bundle args = new Bundle();
        args.putInt(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    public AvalibaleCatalogFragment() {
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
        return R.string.title_avalibale;
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_inner_catalog;
    }

    @Override
    public void firstInitView() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);


        // Database reads happen in inBackground and view work in runOnUIThread; the list that
        // inBackground returns is the one the adapter receives.
        new RoomThread<>(getActivity(), new RoomThread.Task<List<FoldersModel.FolderModel>>() {
            @Override
            public List<FoldersModel.FolderModel> inBackground(MyDatabase database) {
                List<FoldersModel.FolderModel> list = database.getFolderDao().getFolders(category);
                // This loop only logs; each line holds the total list size plus the folder's
                // category and title.
                for (FoldersModel.FolderModel folder : list) {
                    Log.d("avalibale", list.size(), folder.category, folder.folder_title);
                }
                // For category 1, one extra entry is built from the category 4 folders. Its items
                // are those folders, its id is the parent_folder_id of the first of them, its
                // quantity comes from getCountFolders(4), and hasNextLevel is true, so tapping it
                // opens InnerCatalogFragment. If category 4 has no folders, nothing is added.
                if (category == 1) {
                    FoldersModel.FolderModel f = new FoldersModel.FolderModel();
                    f.items = database.getFolderDao().getFolders(4);
                    if (f.items.size() > 0) {
                        f.folder_title = "Бесплатные";
                        f.hasNextLevel = true;
                        f.folder_id = f.items.get(0).parent_folder_id;
                        f.folder_quantity = database.getFolderDao().getCountFolders(4);
                        list.add(f);
                    }
                }
                return list;
            }
        }, new RoomThread.UiCallback<List<FoldersModel.FolderModel>>() {
            @Override
            public void runOnUIThread(List<FoldersModel.FolderModel> list) {
                CatalogAdapter catalogAdapter = new CatalogAdapter(list, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tags are read back as a Boolean and two Strings; hasNextLevel
                        // chooses InnerCatalogFragment for nested folders and
                        // FolderContentsFragment otherwise.
                        Boolean hasNextLevel = (Boolean) view.getTag(R.string.has_next_level);
                        String folderId = (String) view.getTag(R.string.folder_id);
                        String title = (String) view.getTag(R.string.title);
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

    @Override
    public void onResume() {
        super.onResume();

    }

}
