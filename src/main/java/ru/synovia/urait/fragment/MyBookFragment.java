/*
 * Home screen for the user's own books: a horizontal strip of recently opened downloads, counters
 * with buttons for available, purchased and downloaded books, and a floating search bar.
 * firstInitView finds the views and wires the recent-books adapter. onResume runs on every resume
 * and again from update. It treats a non-empty access_token in shared preferences as a signed-in
 * user and rebinds texts, counters, click handlers and the search target to match. Counts come
 * from preferences and from Room queries run through RoomThread, whose callbacks fill the views on
 * the UI thread.
 */
package ru.synovia.urait.fragment;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.List;

import ru.synovia.urait.MyGalleLio;
import ru.synovia.urait.R;
import ru.synovia.urait.adapter.RecentlyViewedAdapter;
import ru.synovia.urait.api.RecentlyViewedApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.model.FoldersModel;
import ru.synovia.urait.model.MyDatabase;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class MyBookFragment extends BaseFragment {
    private Button btnEnter;
    private TextView message;
    private RecyclerView recyclerView;
    private RecentlyViewedAdapter recentlyViewedAdapter;


    private View btn_avalibale;
    private TextView count_avalibale;

    /**
     * Search kinds passed as the third argument of SearchContentsFragment.newInstance: catalog
     * search for signed-out users, available-books search for signed-in ones.
     */
    private static final int SEARCH_KATALOG = 0;
    private static final int SEARCH_AVAILABLE_BOOK = 1;

    private View btn_purchases;
    private TextView count_purchases;

    private View btn_downloads;
    private TextView count_downloads;

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_my_book;
    }

    @Override
    public int setTitle() {
        return R.string.title_my_book;
    }


    @Override
    public void firstInitView() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Horizontal LinearLayoutManager; the StaggeredGridLayoutManager.HORIZONTAL constant has
        // the same value as LinearLayoutManager's own, since both come from RecyclerView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), StaggeredGridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // A GravitySnapHelper with START makes a fling settle with an item aligned to the start
        // edge.
        SnapHelper snapHelperStart = new GravitySnapHelper(Gravity.START);
        snapHelperStart.attachToRecyclerView(recyclerView);
        recentlyViewedAdapter = new RecentlyViewedAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress overlay goes up before the open attempt. It is cleared here only on
                // failure; after the reader opens, onResume clears it when the user comes back.
                setProgressLayout(true);
                String content_id = (String) v.getTag(R.string.content_id);

                // The opening is reported before the file check, so it is sent even when the book
                // then fails to open.
                RecentlyViewedApi.openedBook(content_id);

                // Downloaded books are stored in the app's private files directory as
                // <content_id>.epub. A recent entry whose file is missing shows an error instead
                // of opening.
                if (new File(getContext().getFilesDir() + "/" + content_id + ".epub").exists()) {

                    MyGalleLio galleLio = new MyGalleLio(getActivity());
                    galleLio.openBook(getContext().getFilesDir() + "/" + content_id + ".epub");
                } else {
                    showSimpleError("Книга недоступна");
                    setProgressLayout(false);
                }
            }
        });
        recyclerView.setAdapter(recentlyViewedAdapter);

        btnEnter = rootView.findViewById(R.id.btn_enter);
        message = rootView.findViewById(R.id.message);


        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-in user is sent to the catalog tab and a signed-out one to the profile
                // tab, by selecting the item on the activity's bottom navigation.
                if (Utils.getSharedPreferences(getContext()).getString("access_token", "").length() > 0) {
                    BottomNavigationView bottomNavigationView;
                    bottomNavigationView = (BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation);
                    bottomNavigationView.setSelectedItemId(R.id.action_catalog);
                } else {
                    BottomNavigationView bottomNavigationView;
                    bottomNavigationView = (BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation);
                    bottomNavigationView.setSelectedItemId(R.id.action_profile);
                }
            }
        });

        btn_avalibale = rootView.findViewById(R.id.btn_avalibale);
        btn_downloads = rootView.findViewById(R.id.btn_downloads);
        btn_purchases = rootView.findViewById(R.id.btn_purchases);

        count_avalibale = rootView.findViewById(R.id.count_avalibale);
        count_downloads = rootView.findViewById(R.id.count_downloads);
        count_purchases = rootView.findViewById(R.id.count_purchases);

        rootView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    FloatingSearchView mSearchView;
    /**
     * Keeps the last query while the search field is unfocused: onFocusCleared saves and clears
     * the text, and onFocus puts it back.
     */
    String resultSearch = "";

    @Override
    public void onResume() {
        super.onResume();
        // Clears the progress overlay left behind when a book was opened from the recent strip.
        setProgressLayout(false);
        // The search view is looked up again on every resume, and every listener set on it below
        // replaces the one from the previous resume.
        mSearchView = rootView.findViewById(R.id.floating_search_view);
        actionBar.hide();

        if (Utils.getSharedPreferences(getContext()).getString("access_token", "").length() > 0) {
            btnEnter.setText("Выбрать книгу");
            message.setText("Чтобы начать читать книгу, выберите ее из доступных книг.");
        } else {
            btnEnter.setText("Войти");
            message.setText("Сейчас Вам доступны только бесплатные книги. Для получения доступа к покупкам и книгам из подписок, войдите в личный кабинет.");
        }


        // The downloads counter and recent strip refresh asynchronously. The available and
        // purchases counters are reset to 0 first so values from an earlier sign-in state do not
        // linger.
        initDownloadedBook();
        count_avalibale.setText("0");

        count_purchases.setText("0");

        // authorized user
        if (Utils.getSharedPreferences(getContext()).getString("access_token", "").length() > 0) {
            // The books1 preference holds the available-books count; a missing or zero value
            // leaves the counter at 0.
            final int books = Utils.getSharedPreferences(getContext()).getInt("books1", 0);
            if (books > 0) {
                count_avalibale.setText("" + books);
            }

            btn_avalibale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // When signed in, the button opens the available-books catalog whatever the
                    // count is, unlike the signed-out branch.
                    getBaseActivity().newFragment(AvalibaleCatalogFragment.newInstance(1), "avalibale", true);


                }
            });

            // The purchases folder is looked up by its fixed title. Its folder_quantity fills the
            // counter, and its id and title open its contents. If no folder has that title, the
            // counter stays at 0 and the button only shows an error.
            new RoomThread<FoldersModel.FolderModel>(getActivity(),
                    new RoomThread.Task<FoldersModel.FolderModel>() {
                        @Override
                        public FoldersModel.FolderModel inBackground(MyDatabase myDatabase) {
                            return myDatabase.getFolderDao().getFolder("Покупки");
                        }
                    },
                    new RoomThread.UiCallback<FoldersModel.FolderModel>() {
                        @Override
                        public void runOnUIThread(final FoldersModel.FolderModel purchasesFolder) {

                            if (purchasesFolder != null) {
                                count_purchases.setText("" + purchasesFolder.folder_quantity);

                                btn_purchases.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getBaseActivity().newFragment(
                                                FolderContentsFragment.newInstance(purchasesFolder.folder_id, purchasesFolder.folder_title), R.layout.fragment_folder_contents, true);
                                    }
                                });

                            } else {

                                btn_purchases.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showSimpleError("Пока нет книг в этом разделе.");
                                    }
                                });

                            }


                        }
                    });


            mSearchView.setSearchHint("Поиск в доступных книгах");
            mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSearchAction(String currentQuery) {
                    // Signed-in searches go to the available-books search kind.
                    getBaseActivity().newFragment(SearchContentsFragment.newInstance("", currentQuery, SEARCH_AVAILABLE_BOOK), R.layout.fragment_folder_contents, true);
                }

                @Override
                public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

                }
            });
        } else {
            // When signed out, the available button navigates only if the stored count is above 0;
            // otherwise it shows a toast.
            final int books = Utils.getSharedPreferences(getContext()).getInt("books1", 0);
            Log.d("available_books_quantity", books);
            if (books > 0) {
                count_avalibale.setText("" + books);
            }

            btn_avalibale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (books > 0)
                        getBaseActivity().newFragment(AvalibaleCatalogFragment.newInstance(1), "avalibale", true);
                    else
                        Toast.makeText(getContext(), "Нет доступных книг", Toast.LENGTH_SHORT).show();

                }
            });
            // Purchases are tied to an account, so signed-out users only get a toast.
            btn_purchases.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), "Доступно авторизованному пользователю.", Toast.LENGTH_SHORT).show();
                }
            });


            // Signed-out searches go to the catalog-wide search kind.
            mSearchView.setSearchHint("Поиск по каталогу");

            mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSearchAction(String currentQuery) {
                    getBaseActivity().newFragment(SearchContentsFragment.newInstance("", currentQuery, SEARCH_KATALOG), R.layout.fragment_folder_contents, true);
                }

                @Override
                public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

                }
            });
        }


        // Set on every resume, after both branches, so the saved-query behaviour holds whether or
        // not the user is signed in.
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

    /**
     * Rebuilds the whole screen. firstInitView re-finds the views and creates a new recent-books
     * adapter, then onResume rebinds everything for the current sign-in state.
     */
    @Override
    public void update() {
        super.update();
        firstInitView();
        onResume();
    }

    /**
     * Starts two independent RoomThread queries, one for the recent books and one for the download
     * count. Their callbacks touch different views, so they may finish in either order.
     */
    public void initDownloadedBook() {
        Log.d("initDownloadedBook");


        new RoomThread<List<DownloadedBookModel>>(getActivity(),
                new RoomThread.Task<List<DownloadedBookModel>>() {
                    @Override
                    public List<DownloadedBookModel> inBackground(MyDatabase myDatabase) {
                        return myDatabase.getDownloadedBookDao().getLastOpenBooks();
                    }
                },
                new RoomThread.UiCallback<List<DownloadedBookModel>>() {
                    @Override
                    public void runOnUIThread(final List<DownloadedBookModel> models) {
                        // A null or empty result shows the ll_hepler block instead of the recent
                        // strip; otherwise the helper is hidden and the strip is filled.
                        if (models != null && models.size() > 0) {

                            rootView.findViewById(R.id.ll_hepler).setVisibility(View.GONE);
                            rootView.findViewById(R.id.ll_recently_viewed).setVisibility(View.VISIBLE);


                            recentlyViewedAdapter.setDataList(models);
                            recentlyViewedAdapter.notifyDataSetChanged();
                            // Jumps back to the start so the most recent list is shown from its
                            // first item after each refresh.
                            recyclerView.scrollToPosition(0);
                        } else {
                            rootView.findViewById(R.id.ll_hepler).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.ll_recently_viewed).setVisibility(View.GONE);

                        }

                    }
                });
        new RoomThread<Integer>(getActivity(),
                new RoomThread.Task<Integer>() {
                    @Override
                    public Integer inBackground(MyDatabase myDatabase) {
                        return myDatabase.getDownloadedBookDao().getCountBooks();
                    }
                },
                new RoomThread.UiCallback<Integer>() {
                    @Override
                    public void runOnUIThread(final Integer count) {
                        Log.d("initDownloadedBook", count);
                        // The click handler captures this count, so the button's behaviour
                        // reflects the count at query time until the next refresh.
                        count_downloads.setText("" + count);
                        btn_downloads.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A zero count keeps the user on this screen with an error; any
                                // other value opens DownloadedBookFragment.
                                if (count != 0)
                                    getBaseActivity().newFragment(new DownloadedBookFragment(), R.layout.fragment_downloaded_book, true);
                                else
                                    showSimpleError("Пока нет книг в этом разделе.");
                            }
                        });

                    }


                });


    }


}
