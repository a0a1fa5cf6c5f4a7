/*
 * Shows one author's books in a vertical list. newInstance packs a user id and a display name into
 * the arguments, and onCreate unpacks them. firstInitView builds the BooksAdapter and starts the
 * first loadBooks request. Each completed AuthorApi request hands its result to the adapter, and
 * the adapter's Reload callback calls loadBooks again through the same path. Tapping a row opens
 * BookFragment with the id and title stored as view tags, and onResume puts the author's name into
 * the screen title.
 */
package ru.synovia.urait.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.BooksAdapter;
import ru.synovia.urait.api.AuthorApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.InfinityRecycleAdapter;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.FolderContentsModel;

public class AuthorBookFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private BooksAdapter booksAdapter;
    private String ebs_user_id;
    private String FullName;
    private RecyclerView recyclerView;


    /**
     * param1 becomes ebs_user_id, the id sent to AuthorApi; param2 becomes FullName, which is used
     * only to build the title.
     */
    public static AuthorBookFragment newInstance(String param1, String param2) {
        AuthorBookFragment fragment = new AuthorBookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public AuthorBookFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields stay null.
        if (getArguments() != null) {
            ebs_user_id = getArguments().getString(ARG_PARAM1);
            FullName = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public void firstInitView() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Whenever the adapter fires Reload, loadBooks runs again with the same ebs_user_id.
        booksAdapter = new BooksAdapter(getBaseActivity(), new InfinityRecycleAdapter.Reload() {
            @Override
            public void onReload() {
                loadBooks();
            }
        });


        booksAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row view carries the content id under the folder_id tag key and the title
                // under the title key.
                String contentId = (String) view.getTag(R.string.folder_id);
                String title = (String) view.getTag(R.string.title);
                getBaseActivity().newFragment(BookFragment.newInstance(title, contentId),
                        R.layout.fragment_book, true);
            }
        });

        recyclerView.setAdapter(booksAdapter);

        loadBooks();
    }

    private void loadBooks() {
        AuthorApi foldersApi = new AuthorApi(getContext());
        foldersApi.request(ebs_user_id)
                .setCallBackApi(new ICallBackTApi<ArrayList<FolderContentsModel.BooksModel>>() {
                    @Override
                    public void onComplete(ArrayList<FolderContentsModel.BooksModel> result, Context context) {
                        // The batch goes to the adapter along with its own size, and
                        // notifyDataSetChanged then redraws everything the adapter holds.
                        booksAdapter.addItems(result);
                        booksAdapter.setServerListSize(result.size());
                        booksAdapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onException(RequestException i, Context context) {
                        // A failed request only hides the list; no message is shown here.
                        recyclerView.setVisibility(View.GONE);
                    }
                })
                .run();
    }

    @Override
    public int setTitle() {
        // The resource title is empty; the visible title is the string set in onResume.
        return R.string.empty;
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_author_book;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is rebuilt from FullName on every resume, including when the user comes back
        // from BookFragment.
        setTitle("Книги автора: " + FullName);
    }

}
