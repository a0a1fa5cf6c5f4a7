/*
 * Shows a book's table of contents as one flat scrolling list. newInstance puts the whole book
 * into the fragment arguments, and onCreate reads it back. firstInitView needs rootView to be set.
 * It then either decodes the contents already stored on the book or asks TocApi for them by
 * contentId. Both paths flatten the nested entries into tocList through showToc, give that list to
 * a TocAdapter and fade in the hidden list. A failed request only turns off the progress and shows
 * the error message.
 */
package ru.synovia.urait.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.adapter.TocAdapter;
import ru.synovia.urait.api.TocApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.MyApp;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.model.TocModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class TocFragment extends BaseFragment {

    /**
     * Bundle key for the whole serialized DownloadedBookModel, not only its id.
     */
    private static final String CONTENT_ID = "contentId";

    private DownloadedBookModel downloadedBookModel;
    private RecyclerView recyclerView;
    private List<String> tocList = new ArrayList<String>();

    public TocFragment() {
    }

    /**
     * The framework recreates fragments through the empty constructor, so the book travels in the
     * arguments rather than a constructor parameter.
     */
    public static TocFragment newInstance(DownloadedBookModel downloadedBookModel) {
        TocFragment fragment = new TocFragment();
        Bundle args = new Bundle();
        args.putSerializable(CONTENT_ID, downloadedBookModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Precondition: the fragment was built by newInstance, because firstInitView reads
            // fields of this object without a null check.
            downloadedBookModel = (DownloadedBookModel) getArguments().getSerializable(CONTENT_ID);
        }
    }



    @Override
    public void firstInitView() {
        MyApp.sendAnaliticsEvent("Book_Contents_Open","BookID", downloadedBookModel.contentId);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list stays hidden, with progress shown, until one of the two sources supplies
        // entries.
        recyclerView.setVisibility(View.GONE);

        setProgressLayout(true);

        // the table of contents is already stored with the book
        if(downloadedBookModel.toc != null && !downloadedBookModel.toc.isEmpty()) {
            Log.d("downloadedBookModel.toc");
            // Utils.fromString turns the stored string back into a list of Toc nodes. The cast
            // assumes the string was saved from such a list.
            showToc((ArrayList<TocModel.Toc>) Utils.fromString(downloadedBookModel.toc));
            TocAdapter adapter = new TocAdapter(tocList);
            recyclerView.setAdapter(adapter);
            fadeInAnim(recyclerView);
            setProgressLayout(false, true);
            return;
        }


        TocApi tocApi = new TocApi(getContext());

        // The adapter is set only inside this callback, so nothing is listed until the reply
        // arrives after run() starts the request.
        tocApi.request(downloadedBookModel.contentId)
        .setCallBackApi(new ICallBackTApi<TocModel>() {
            @Override
            public void onComplete(TocModel result, Context context) {
                Log.d("TocApi");

                showToc(result.toc);
                TocAdapter adapter = new TocAdapter(tocList);
                recyclerView.setAdapter(adapter);
                fadeInAnim(recyclerView);

                setProgressLayout(false, true);
            }

            @Override
            public void onException(RequestException e, Context context) {
                setProgressLayout(false, true);

                showSimpleError(context, e.getMessage());

            }
        }).run();

    }

    // flattens the nested table of contents into tocList
    private void showToc(List<TocModel.Toc> lstToc){
        // Walks depth-first with each parent before its children. For example, A with children A1
        // and A2, followed by B, gives A, A1, A2, B. Only text is kept, so the nesting level is
        // lost in the list.
        for (TocModel.Toc toc: lstToc){
            tocList.add(toc.text);
            if (null!=toc.items && toc.items.size()>0){
                showToc(toc.items);
            }
        }
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_toc;
    }

    @Override
    public int setTitle() {
        return R.string.title_toc;
    }

}
