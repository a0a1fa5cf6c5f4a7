/*
 * Shows one book's detail page and lets the user read, download, buy, share or copy from it.
 * firstInitView first fills the page from the stored DownloadedBookModel read through RoomThread.
 * When a connection is reported, it then asks TocApi and ContentApi for fresh data, writes it into
 * the shared downloadedBookModel and builds the author, school, theme and related-book tags. The
 * read button opens an existing epub in the app's files directory with MyGalleLio. Without the
 * file, checkEpubAvailible asks the server and on success starts DownloadService;
 * broadcastReceiver, registered in onResume and removed in onStop, handles message_progress
 * broadcasts and opens the book at 100. Long presses on several text views highlight them and show
 * one shared QuickAction copy popup, whose dismissal clears the highlight through CopyHide.
 */
package ru.synovia.urait.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;
import java.util.Random;

import ru.synovia.urait.Download;
import ru.synovia.urait.DownloadService;
import ru.synovia.urait.MyGalleLio;
import ru.synovia.urait.R;
import ru.synovia.urait.api.AddToCardApi;
import ru.synovia.urait.api.ContentApi;
import ru.synovia.urait.api.EpubChecktApi;
import ru.synovia.urait.api.RecentlyViewedApi;
import ru.synovia.urait.api.TocApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.MyApp;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.core.RoomThread;
import ru.synovia.urait.fragment.copy.ActionItem;
import ru.synovia.urait.fragment.copy.QuickAction;
import ru.synovia.urait.model.AddtocardModel;
import ru.synovia.urait.model.BookModel;
import ru.synovia.urait.model.CheckEpubModel;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.model.MyDatabase;
import ru.synovia.urait.model.TocModel;
import ru.synovia.urait.utils.Utils;
import ru.synovia.urait.view.TagLayout;

import trikita.log.Log;

/**
 * Must be built through newInstance, because downloadedBookModel is only created in onCreate when
 * arguments exist, and firstInitView and onResume read it directly.
 */
public class BookFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use these same
     * constants.
     */
    private static final String TITLE = "Title";
    private static final String CONTENT_ID = "content id";
    private ImageView img;
    private TextView txtTitle, txtAutor, isbn, grif_name, description;
    private TagLayout associated, schools, tags;

    private Button btn_read_yes, btn_read_no;
    private LayoutInflater layoutInflater;

    /**
     * The book shown: first a stub holding only title and contentId, then replaced by the stored
     * record, then filled from ContentApi. Handlers such as the TOC, share and download ones read
     * this field when they run, so they see whichever copy is current at that moment.
     */
    private DownloadedBookModel downloadedBookModel;
    private View mainLayer;
    private ProgressBar progressBar;
    /**
     * isOpenedBook marks that the reader or a download was started, so onResume clears the
     * progress state once on return. needUpdateAuthor is set when the stored record has no
     * authors, so the ContentApi result pushes its authors to RecentlyViewedApi once.
     */
    private boolean isOpenedBook, needUpdateAuthor;

    /**
     * A new reader instance is made for each open, whether it comes from the read button or from a
     * finished download.
     */
    private MyGalleLio myGalleLio;

    /**
     * Reacts only to message_progress broadcasts carrying a Download parcel; it is registered in
     * onResume and removed in onStop.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message_progress")) {
                Download download = intent.getParcelableExtra("download");
                Log.d("Downloaded ", download.getCurrentFileSize(), "/", download.getTotalFileSize(), download.getProgress(), "%");
                // At exactly 100 percent the button label becomes Read (Читать) and the file path
                // from the parcel is opened at once. Any lower value keeps the page in its
                // progress state and sets isOpenedBook, so that onResume resets it later.
                if (download.getProgress() == 100) {
                    btn_read_yes.setText("Читать");
                    myGalleLio = new MyGalleLio(getActivity());
                    myGalleLio.openBook(download.getFilePath());
                } else {
                    isOpenedBook = true;
                    setProgressLayout(true);
                }
            }
        }
    };
    /**
     * One popup is shared by every copyable view. School tags replace its dismiss listener on long
     * press, so the listener set last is the one that runs.
     */
    public QuickAction quickAction = null;
    /**
     * Action id given to the single copy entry of the popup.
     */
    private static final int ID_COPY = 2;
    /**
     * Text of the view last long-pressed. An empty string means nothing to copy, and the field is
     * emptied after a successful copy.
     */
    public String text_copy = "";
    /**
     * Passed on to SearchContentsFragment for school and theme searches; this class never assigns
     * it.
     */
    int aviable = 0;

    /**
     * Stores the title and content id under TITLE and CONTENT_ID. The parameter names shadow the
     * constants, which is why the keys are qualified with BookFragment.
     */
    public static BookFragment newInstance(String TITLE, String CONTENT_ID) {
        BookFragment fragment = new BookFragment();
        Bundle args = new Bundle();
        args.putString(BookFragment.TITLE, TITLE);
        args.putString(BookFragment.CONTENT_ID, CONTENT_ID);

        fragment.setArguments(args);
        return fragment;
    }

    public BookFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            downloadedBookModel = new DownloadedBookModel();
            downloadedBookModel.title = getArguments().getString(TITLE);
            downloadedBookModel.contentId = getArguments().getString(CONTENT_ID);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.cmenu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.copy:
                Toast.makeText(getContext(), "Текст будет скопирован в буфер обмена", Toast.LENGTH_SHORT).show();
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void firstInitView() {
        // Logs the screen opening with this book's contentId before any view is touched.
        MyApp.sendAnaliticsEvent("Book_Screen_Open", "BookID", downloadedBookModel.contentId);
        mainLayer = rootView.findViewById(R.id.main_layer);
        progressBar = rootView.findViewById(R.id.progressBar2);
        img = rootView.findViewById(R.id.img);
        txtTitle = rootView.findViewById(R.id.title);
        txtAutor = rootView.findViewById(R.id.author2);

        grif_name = rootView.findViewById(R.id.grif_name);
        isbn = rootView.findViewById(R.id.isbn);
        description = rootView.findViewById(R.id.description);

        associated = rootView.findViewById(R.id.associated);
        schools = rootView.findViewById(R.id.schools);
        tags = rootView.findViewById(R.id.tags);


        btn_read_yes = rootView.findViewById(R.id.btn_read_book_yes);
        btn_read_no = rootView.findViewById(R.id.btn_read_book_no);

        // The copy entry is sticky and carries ID_COPY. The click listener below ignores the
        // position and id and copies whenever text_copy is non-empty.
        ActionItem acopy;
        acopy = new ActionItem(ID_COPY, "Скопировать");
        acopy.setSticky(true);

        quickAction = new QuickAction(getContext(), 1);
        quickAction.addActionItem(acopy);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                quickAction.dismiss();
                ActionItem actionItem = quickAction.getActionItem(pos);
                // Copies with an empty clip label and then clears text_copy, so a second tap
                // without a new long press copies nothing.
                if (!text_copy.equals("")) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", text_copy);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "Скопировано", Toast.LENGTH_SHORT).show();
                    text_copy = "";
                }
            }
        });


        // Default dismiss handling clears the highlight from the five fixed text views.
        quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                CopyHide();
            }
        });

        // Each long press calls CopyShow to highlight its own view and open the popup. It returns
        // false, leaving the long press unconsumed.
        txtTitle.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CopyShow(txtTitle, v);
                return false;
            }
        });


        isbn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CopyShow(isbn, v);
                return false;
            }
        });

        grif_name.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CopyShow(grif_name, v);
                return false;
            }
        });

        description.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                CopyShow(description, v);
                return false;
            }
        });


        // Kept so that the network callbacks can inflate tag views later.
        layoutInflater = getLayoutInflater();

        rootView.findViewById(R.id.btn_toc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current model, which by then may hold the toc string set by the
                // TocApi callback.
                getBaseActivity().newFragment(TocFragment.newInstance(downloadedBookModel), R.layout.fragment_toc, true);
            }
        });

        // The shop handler is attached only when LAYOUT_ID equals fragment_book.
        if (LAYOUT_ID == R.layout.fragment_book)
            rootView.findViewById(R.id.btn_shop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setProgressLayout(true, false, true);
                    // Requests a purchase location for this book and opens it with ACTION_VIEW.
                    // The progress state is cleared on both success and failure, and a missing
                    // browser gives a long toast instead.
                    new AddToCardApi(getContext()).request(downloadedBookModel.contentId).setCallBackApi(new ICallBackTApi<AddtocardModel>() {
                        @Override
                        public void onComplete(AddtocardModel result, Context context) {
                            setProgressLayout(false);
                            try {
                                Uri uri = Uri.parse(result.location);
                                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(openLinkIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), "Невозможно открыть ссылку в браузере", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onException(RequestException e, Context context) {
                            setProgressLayout(false);
                        }
                    }).run();
                }
            });
        rootView.findViewById(R.id.btn_read_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A very large line limit shows the whole description. The button then hides
                // itself, since the full text stays expanded.
                description.setMaxLines(10000);
                view.setVisibility(View.GONE);
            }
        });
        rootView.findViewById(R.id.btn_audiobook).setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_audiobook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().newFragment(AudiobookFragment.newInstance(downloadedBookModel), R.layout.fragment_audiobook, true);
            }
        });

        new RoomThread<DownloadedBookModel>(getActivity(),
                new RoomThread.Task<DownloadedBookModel>() {
                    @Override
                    public DownloadedBookModel inBackground(MyDatabase db) {
                        // Looks up the stored record by contentId off the UI thread.
                        return db.getDownloadedBookDao().getBook(downloadedBookModel.contentId);
                    }
                },
                new RoomThread.UiCallback<DownloadedBookModel>() {
                    @Override
                    public void runOnUIThread(final DownloadedBookModel result) {
                        // A null result, meaning no stored record, leaves the stub in place and
                        // lets the network path fill the page.
                        if (result == null) return;
                        // A missing or empty author list sets the flag, so the ContentApi callback
                        // can push authors once they arrive.
                        if (result.getAuthor() == null || result.getAuthor().size() == 0)
                            needUpdateAuthor = true;
                        downloadedBookModel = result;
                        setInfoBook();


                        // Hides the related, school and theme sections; only the ContentApi
                        // callback shows them again, and only when they have entries.
                        rootView.findViewById(R.id.ll_associated).setVisibility(View.GONE);
                        rootView.findViewById(R.id.ll_schools).setVisibility(View.GONE);
                        rootView.findViewById(R.id.ll_tags).setVisibility(View.GONE);

                        // The epub path is <filesDir>/<contentId>.epub; for contentId 123 that is
                        // 123.epub inside app storage. Every open and existence check builds the
                        // path the same way.
                        File file = new File(getContext().getFilesDir() + "/" + result.contentId + ".epub");
                        // There are three cases. With no download right and no file, the no button
                        // opens an explanation dialog. With the file present, the label is Read
                        // (Читать). Otherwise the label is Download (Скачать) and a tap starts the
                        // availability check. A local file takes precedence over a missing right.
                        if (!downloadedBookModel.canDownload && !file.exists()) {
                            btn_read_no.setVisibility(View.VISIBLE);
                            btn_read_yes.setVisibility(View.GONE);
                            btn_read_no.setText("Скачать");
                            btn_read_no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The positive button opens the publisher's usage page in a
                                    // browser; the negative one only closes the dialog.
                                    AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                                    dialog.setMessage("Для скачивания необходимо приобрести доступ к книге, либо обратиться за доступом в свою организацию");
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Подробнее", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("https://publisher.example/how_to_use")));
                                        }
                                    });
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "отмена", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                }
                            });
                        } else {
                            // The label is fixed when the record arrives, but the click handler
                            // checks the file again when tapped.
                            if (file.exists())
                                btn_read_yes.setText("Читать");
                            else
                                btn_read_yes.setText("Скачать");

                            btn_read_no.setVisibility(View.GONE);
                            btn_read_yes.setVisibility(View.VISIBLE);
                            btn_read_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // file.exists() is checked again at click time, so a download
                                    // that finished after this handler was set opens directly.
                                    if (file.exists()) {
                                        // Records the book as recently viewed and opens it.
                                        // isOpenedBook lets onResume reset the progress state once
                                        // the user returns.
                                        RecentlyViewedApi.addBook(result);

                                        setProgressLayout(true);
                                        isOpenedBook = true;
                                        myGalleLio = new MyGalleLio(getActivity());
                                        myGalleLio.openBook(getContext().getFilesDir() + "/" + result.contentId + ".epub");
                                        mainLayer.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                    } else {
                                        // Without the file, the page switches to the spinner while
                                        // the server is asked whether the epub can be downloaded.
                                        progressBar.setVisibility(View.VISIBLE);
                                        mainLayer.setVisibility(View.GONE);
                                        checkEpubAvailible();
                                    }
                                }
                            });
                        }

                    }
                });

        // Network loads run only when a connection is reported. Offline, the page relies on the
        // stored record alone.
        if (Utils.isInternetOn(getContext())) {
            new TocApi(getContext())
                    .request(downloadedBookModel.contentId)
                    .setCallBackApi(new ICallBackTApi<TocModel>() {
                        @Override
                        public void onComplete(TocModel result, Context context) {
                            // Only the table of contents text is kept, converted to a string by
                            // the reader library's utility. Failures are ignored and leave toc
                            // unchanged.
                            downloadedBookModel.toc = com.gallelio.util.Utils.toString(result.toc);
                        }

                        @Override
                        public void onException(RequestException e, Context context) {

                        }
                    }).run();

            // The progress state covers the content request and is cleared in both onComplete and
            // onException.
            setProgressLayout(true);
            new ContentApi(getContext()).request(downloadedBookModel.contentId).setCallBackApi(new ICallBackTApi<BookModel>() {
                @Override
                public void onComplete(final BookModel result, final Context context) {

                    // Copies the server fields onto the shared model, keeping contentId and any
                    // toc already set.
                    downloadedBookModel.link = result.link;
                    downloadedBookModel.setAuthor(result.authors);
                    downloadedBookModel.title = result.bname;

                    downloadedBookModel.link = result.link;
                    downloadedBookModel.bdescription = result.bdescription;

                    downloadedBookModel.Byear = result.Byear;
                    downloadedBookModel.grif_name = result.grif_name;
                    downloadedBookModel.cover_exists = result.cover_exists;
                    downloadedBookModel.isbn = result.isbn;

                    // Pushes the fresh authors to the recently-viewed store only when the stored
                    // copy lacked them, then clears the flag so this happens once.
                    if (needUpdateAuthor) {
                        RecentlyViewedApi.updateAuthor(downloadedBookModel);
                        needUpdateAuthor = false;
                    }
                    // Fades the page in, then fills it; setInfoBook itself returns early if the
                    // fragment has lost its context.
                    fadeInAnim(mainLayer);
                    setInfoBook();
                    // Uses the same button logic as the stored-record path, but the download right
                    // comes from this response's can_download rather than the stored canDownload.
                    File file = new File(context.getFilesDir() + "/" + downloadedBookModel.contentId + ".epub");
                    if (!result.can_download && !file.exists()) {
                        btn_read_no.setVisibility(View.VISIBLE);
                        btn_read_yes.setVisibility(View.GONE);
                        btn_read_no.setText("Скачать");
                        btn_read_no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog dialog = new AlertDialog.Builder(context).create();
                                dialog.setMessage("Для скачивания необходимо приобрести доступ к книге, либо обратиться за доступом в свою организацию");
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Подробнее", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://publisher.example/how_to_use")));
                                    }
                                });
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "отмена", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                        });
                    } else {
                        if (file.exists())
                            btn_read_yes.setText("Читать");
                        else
                            btn_read_yes.setText("Скачать");

                        btn_read_no.setVisibility(View.GONE);
                        btn_read_yes.setVisibility(View.VISIBLE);
                        btn_read_yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses the field instead of a captured record, so the model filled
                                // above is the one recorded and opened.
                                if (file.exists()) {
                                    RecentlyViewedApi.addBook(downloadedBookModel);

                                    setProgressLayout(true);
                                    isOpenedBook = true;
                                    myGalleLio = new MyGalleLio(getActivity());
                                    myGalleLio.openBook(getContext().getFilesDir() + "/" + downloadedBookModel.contentId + ".epub");
                                    mainLayer.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    progressBar.setVisibility(View.VISIBLE);
                                    mainLayer.setVisibility(View.GONE);
                                    checkEpubAvailible();
                                }
                            }
                        });
                    }
                    // A null list and an empty list both hide the schools section. Each school
                    // adds one tag view to the schools layout.
                    if (result.schools != null) {
                        if (result.schools.size() == 0) {
                            rootView.findViewById(R.id.ll_schools).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.ll_schools).setVisibility(View.VISIBLE);
                        }
                        for (final BookModel.SchoolModel schoolModel : result.schools) {
                            Log.d(schoolModel.fname);
                            // Inflated without a parent, so the tag gets its size only when it is
                            // added to the TagLayout.
                            final View view = layoutInflater.inflate(R.layout.tag_layout, null, false);
                            final TextView tagTextView = view.findViewById(R.id.text);
                            tagTextView.setText(schoolModel.fname);
                            schools.addView(view);

                            // Both the tag container and its text view log the school name and
                            // open the same search: an empty first argument and the school name
                            // second.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MyApp.sendAnaliticsEvent("Scientific_School_Search", "SchoolName", schoolModel.fname);
                                    getBaseActivity().newFragment(SearchContentsFragment.newInstance("", schoolModel.fname, aviable), R.layout.fragment_folder_contents, true);
                                }
                            });
                            tagTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MyApp.sendAnaliticsEvent("Scientific_School_Search", "SchoolName", schoolModel.fname);
                                    getBaseActivity().newFragment(SearchContentsFragment.newInstance("", schoolModel.fname, aviable), R.layout.fragment_folder_contents, true);
                                }
                            });


                            // The QuickAction is shared, so a long press on a school tag sets its
                            // dismiss listener: the tag pressed has its highlight reset on dismiss,
                            // in addition to the views reset by CopyHide.
                            final QuickAction.OnDismissListener dismissListener = new QuickAction.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    CopyHide();

                                    // Builds a copy of the tag text with a white background span
                                    // over its full length, which covers the orange highlight
                                    // CopyShow added.
                                    Spannable revert = new SpannableString(tagTextView.getText());
                                    revert.setSpan(new BackgroundColorSpan(Color.WHITE), 0, revert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tagTextView.setText(revert);
                                }
                            };


                            tagTextView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Swaps in this tag's dismiss listener before showing the
                                    // popup, so that this tag is the one reset when the popup
                                    // closes.
                                    quickAction.setOnDismissListener(dismissListener);
                                    CopyShow(tagTextView, v);
                                    return false;
                                }
                            });
                        }
                    } else {
                        rootView.findViewById(R.id.ll_schools).setVisibility(View.GONE);
                    }

                    if (result.themes != null) {
                        if (result.themes.size() == 0) {
                            rootView.findViewById(R.id.ll_tags).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.ll_tags).setVisibility(View.VISIBLE);
                        }
                        // Theme tags search by bstype_id with an empty second argument, the
                        // reverse of school tags, and have no copy popup.
                        for (final BookModel.TagModel tagModel : result.themes) {
                            Log.d(tagModel.bstype_name);
                            final View view = layoutInflater.inflate(R.layout.tag_layout, null, false);
                            TextView textView = view.findViewById(R.id.text);
                            textView.setText(tagModel.bstype_name);
                            tags.addView(view);

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MyApp.sendAnaliticsEvent("Topic_Search", "TopicTitle", tagModel.bstype_name);
                                    getBaseActivity().newFragment(SearchContentsFragment.newInstance(tagModel.bstype_id, "", aviable), R.layout.fragment_folder_contents, true);
                                }
                            });
                        }
                    } else {
                        rootView.findViewById(R.id.ll_tags).setVisibility(View.GONE);
                    }
                    if (result.associated != null) {
                        if (result.associated.size() == 0) {
                            rootView.findViewById(R.id.ll_associated).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.ll_associated).setVisibility(View.VISIBLE);
                        }
                        // Each related book opens a new BookFragment built from its name and
                        // content id, so book pages can open from one another.
                        for (final BookModel.AssociatedModel item : result.associated) {
                            Log.d(item.name);
                            final View view = layoutInflater.inflate(R.layout.tag_layout, null, false);
                            TextView textView = view.findViewById(R.id.text);
                            textView.setText(item.name);
                            associated.addView(view);

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getBaseActivity().newFragment(BookFragment.newInstance(item.name, item.content_id), new Random().nextInt() + "asdf", true);
                                }
                            });
                        }
                    } else {
                        rootView.findViewById(R.id.ll_associated).setVisibility(View.GONE);
                    }
                    // The same two flags are used on failure below, so the page leaves its
                    // progress state whether or not the request succeeded.
                    setProgressLayout(false, true);
                }

                @Override
                public void onException(RequestException e, Context context) {
                    setProgressLayout(false, true);
                }
            }).run();

        }
    }

    /**
     * Redraws the fields from downloadedBookModel. It runs for both the stored record and the
     * network result. The context check covers callbacks that arrive after the fragment has been
     * detached.
     */
    private void setInfoBook() {
        if (getContext() == null)
            return;

        // The cover is requested by contentId alone, whatever cover_exists says.
        Glide.with(getContext())
                .load("https://publisher.example/book/cover/" + downloadedBookModel.contentId)
                .into(img);
        setTitle(downloadedBookModel.title);
        txtTitle.setText(downloadedBookModel.title);

        setAuthor(false);

        // Builds the clickable author line with at most four names. For six authors, the loop
        // appends A, B, C and D, each followed by a comma, and stops at index 3; the more (еще)
        // span then gives A, B, C, D, еще. For exactly four authors, the last name gets no comma
        // and no more span.
        List<BookModel.AuthorModel> authorModels = downloadedBookModel.getAuthor();
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < authorModels.size(); i++) {
            ssb.append(createClickedSpan(authorModels.get(i).ebs_user_id, authorModels.get(i).FullName));
            if (i < authorModels.size() - 1) {
                ssb.append(", ");
            }
            if (i == 3)
                break;
        }
        if (authorModels.size() > 4) {
            ssb.append(createClickedMoreSpan());
        }
        txtAutor.setText(ssb);


        // ISBN and year are set only when present, so a null value leaves the view's earlier text.
        // The slash and grif_name are appended only when grif_name is non-null.
        if (downloadedBookModel.isbn != null)
            isbn.setText("ISBN: " + downloadedBookModel.isbn);
        if (downloadedBookModel.Byear != null)
            grif_name.setText("Год: " + downloadedBookModel.Byear + (downloadedBookModel.grif_name == null ? "" : (" / " + downloadedBookModel.grif_name)));

        description.setText(downloadedBookModel.bdescription);

        // Checked after setting the text, so an empty or null description hides the read-more
        // button.
        if (description.length() == 0) {
            rootView.findViewById(R.id.btn_read_more).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the author TagLayout from scratch on every call: one underlined tag per author,
     * with a comma tag between names. With all false it stops after the fourth name, before its
     * comma, and adds a more (еще) tag when there are over four authors. With all true every name
     * is shown.
     */
    private void setAuthor(boolean all) {
        TagLayout author = rootView.findViewById(R.id.author);
        author.removeAllViews();
        List<BookModel.AuthorModel> authorModels = downloadedBookModel.getAuthor();
        if (authorModels.size() > 0) {
            for (int i = 0; i < authorModels.size(); i++) {
                Log.d(i, authorModels.get(i).FullName);
                View view = layoutInflater.inflate(R.layout.tag_author, null, false);
                TextView txt = view.findViewById(R.id.text);
                txt.setText(authorModels.get(i).FullName);
                txt.setPaintFlags(txt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                author.addView(view);

                final String ebs_user_id = authorModels.get(i).ebs_user_id;
                final String FullName = authorModels.get(i).FullName;
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the book list of the tapped author, passing the id and full name
                        // captured for this index.
                        getBaseActivity().newFragment(AuthorBookFragment.newInstance(ebs_user_id, FullName), new Random().nextInt() + 2131558511, true);
                    }
                });
                // Darkens the text while pressed and returns it to black at alpha 0x99 on release
                // or cancel. Returning false lets the click listener still fire.
                txt.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                ((TextView) view).setTextColor(Color.BLACK);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                ((TextView) view).setTextColor(0x99000000);
                                break;
                        }
                        return false;
                    }
                });

                // The four-name cap is checked before the comma is added, so the fourth name has
                // no trailing separator before the more tag.
                if (!all && i == 3)
                    break;

                if (i < authorModels.size() - 1) {
                    View view2 = layoutInflater.inflate(R.layout.tag_author, null, false);
                    TextView text = view2.findViewById(R.id.text);
                    text.setText(", ");
                    author.addView(view2);
                }
                rootView.findViewById(R.id.author).setVisibility(View.VISIBLE);
            }
            Log.d("author getChildCount", author.getChildCount());
            // The more tag appears only in the capped form; setAuthor(true) leaves it out.
            if (!all && authorModels.size() > 4) {
                View view = layoutInflater.inflate(R.layout.tag_author, null, false);
                TextView txt = view.findViewById(R.id.text);
                txt.setText(" еще");
                author.addView(view);

                // The listener sits on the whole layout, so a click anywhere on it expands both
                // the text author line and the tag row to every author.
                author.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<BookModel.AuthorModel> authorModels = downloadedBookModel.getAuthor();
                        final SpannableStringBuilder ssb = new SpannableStringBuilder();
                        for (int i = 0; i < authorModels.size(); i++) {
                            ssb.append(createClickedSpan(authorModels.get(i).ebs_user_id, authorModels.get(i).FullName));
                            if (i < authorModels.size() - 1) {
                                ssb.append(", ");
                            }
                        }
                        txtAutor.setText(ssb);
                        setAuthor(true);
                    }
                });
            }
        } else
            rootView.findViewById(R.id.author).setVisibility(View.GONE);
    }

    /**
     * Underscores replace spaces, which keeps the text the same length as FullName, so the range 0
     * to FullName.length() covers the whole name; an 11-character two-word name stays 11
     * characters. A tap opens that author's book list.
     */
    private Spannable createClickedSpan(final String ebs_user_id, final String FullName) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(FullName.replace(" ", "_"));
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                getBaseActivity().newFragment(AuthorBookFragment.newInstance(ebs_user_id, FullName), new Random().nextInt() + 2131558511, true);
            }
        }, 0, FullName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Returns a bold, clickable more (еще) word. A tap replaces txtAutor with every author, using
     * the same separator rule as setInfoBook but without the four-name limit.
     */
    private Spannable createClickedMoreSpan() {
        final SpannableStringBuilder sb = new SpannableStringBuilder("еще");
        final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                List<BookModel.AuthorModel> authorModels = downloadedBookModel.getAuthor();

                final SpannableStringBuilder ssb = new SpannableStringBuilder();
                for (int i = 0; i < authorModels.size(); i++) {
                    ssb.append(createClickedSpan(authorModels.get(i).ebs_user_id, authorModels.get(i).FullName));
                    if (i < authorModels.size() - 1) {
                        ssb.append(", ");
                    }
                }
                txtAutor.setText(ssb);

            }
        };
        // The range 0 to 3 matches the three letters of the word.
        sb.setSpan(bss, 0, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the whole word bold
        sb.setSpan(clickableSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Asks the server whether this book's epub can be fetched. Code 0 records the book as recently
     * viewed and starts the download. Code 3 shows a dialog that links to the book's web page. Any
     * other code restores the page and shows the server's result text.
     */
    private void checkEpubAvailible() {
        MyApp.sendAnaliticsEvent("Book_Download", "BookID", downloadedBookModel.contentId);

        new EpubChecktApi(getContext())
                .request(downloadedBookModel.contentId).
                setCallBackApi(new ICallBackTApi<CheckEpubModel>() {
                    @Override
                    public void onComplete(CheckEpubModel result, Context context) {
                        if (result.code == 0) {
                            // The progress state stays on through the download; isOpenedBook lets
                            // onResume clear it later.
                            setProgressLayout(true, true);
                            isOpenedBook = true;
                            RecentlyViewedApi.addBook(downloadedBookModel);
                            downloadBook();
                        } else if (result.code == 3) {
                            progressBar.setVisibility(View.GONE);
                            mainLayer.setVisibility(View.VISIBLE);
                            // The clickable range runs from length minus 15 to length minus 1,
                            // which is the 14 characters just before the closing period; it is
                            // drawn without underline.
                            SpannableString ss1 = new SpannableString("Книга недоступна по техническим причинам. Можно продолжить чтение на reader.example.");
                            // the host name at the end of the message opens the book's web page
                            ss1.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View textView) {
                                    // Opens the book's link from the shared model in a browser.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadedBookModel.link));
                                    startActivity(intent);
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    super.updateDrawState(ds);
                                    ds.setUnderlineText(false);
                                }
                            }, ss1.length() - 15, ss1.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            AlertDialog dialog = new AlertDialog.Builder(context).create();
                            dialog.setMessage(ss1);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "ок", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                }
                            });
                            // The message view is looked up only after show(), when the dialog
                            // content exists. LinkMovementMethod is what lets the span receive
                            // taps.
                            dialog.show();
                            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            progressBar.setVisibility(View.GONE);
                            mainLayer.setVisibility(View.VISIBLE);
                            // Any other code shows the server's own message text.
                            Toast.makeText(context, result.result, Toast.LENGTH_SHORT).show();

                        }
                    }

                    @Override
                    public void onException(RequestException e, Context context) {
                        // A failed request clears the progress state and shows the error message
                        // in a toast.
                        setProgressLayout(false);
                        Toast.makeText(context, "Error server " + e.getMessage(), Toast.LENGTH_SHORT).show();

                    }
                }).run();
    }

    /**
     * Needs a context for both the toast and the service intent, and does nothing when detached.
     */
    private void downloadBook() {
        if (getContext() == null)
            return;
        Toast.makeText(getContext(), "Книга загружается.", Toast.LENGTH_SHORT).show();
        // The service intent is built from the whole model. broadcastReceiver handles the
        // message_progress broadcasts, including the one at 100 that opens the file.
        Intent intent = DownloadService.getDownloadService(getContext(), downloadedBookModel);
        getActivity().startService(intent);
    }

    @Override
    public int setTitle() {
        return R.string.empty;
    }

    private void registerReceiver() {
        // Uses the local broadcast manager, so only broadcasts sent inside this app reach the
        // receiver.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("message_progress");
        // A resume without a stop before it would otherwise register the receiver twice.
        bManager.unregisterReceiver(broadcastReceiver);
        bManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Called from onStop and paired with registerReceiver in onResume.
     */
    private void unregisterReceiver() {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("message_progress");
        bManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isOpenedBook) {
            setProgressLayout(false);
            isOpenedBook = false;
        }
        setTitle(downloadedBookModel.title);
        mainLayer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.book, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getBaseActivity().refreshMenu();
        Intent sendIntent;
        switch (item.getItemId()) {
            case R.id.action_share_book:
                MyApp.sendAnaliticsEvent("Book_Share", "BookID", downloadedBookModel.contentId);

                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The link is shared as plain text and the system chooser lets the user pick the
                // target app.
                sendIntent.putExtra(Intent.EXTRA_TEXT, downloadedBookModel.link + "?utm_source=mobile_android&utm_medium=share&utm_campaign=book_page");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return true;
            case R.id.action_open_book:
                MyApp.sendAnaliticsEvent("Web_Redirection", "BookID", downloadedBookModel.contentId);
                Log.d("link", downloadedBookModel.link);
                try {
                    Uri uri = Uri.parse(downloadedBookModel.link + "?utm_source=mobile_android&utm_medium=transfer&utm_campaign=book_page");
                    Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(openLinkIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), "Невозможно выполнить действие. У вас не установлен браузер.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                return true;
            case R.id.action_copy_url:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label names the copied book link; the text is the link with the copy
                // parameters.
                ClipData clip = ClipData.newPlainText("Ссылка на книгу", downloadedBookModel.link + "?utm_source=mobile_android&utm_medium=copy&utm_campaign=book_page");
                clipboard.setPrimaryClip(clip);
                MyApp.sendAnaliticsEvent("Link_Book_Copy", "BookID", downloadedBookModel.contentId);
                Toast.makeText(getContext(), "Ссылка скопирована.", Toast.LENGTH_SHORT).show();

                return true;
            default:
                return false;
        }
    }

    //   Отображение copy-like меню
    public void CopyShow(TextView textview, View v) {
        // Stores the text for copying and paints an orange background over all of it. It then
        // shows the popup anchored to the pressed view and sets its animation style.
        this.text_copy = String.valueOf(textview.getText());

        Spannable spannable = new SpannableString(textview.getText());
        spannable.setSpan(new BackgroundColorSpan(Color.parseColor("#ffb833")), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textview.setText(spannable);

        quickAction.show(v);
        quickAction.setAnimStyle(4);
    }

    public void CopyHide() {
        // Paints white over all of ISBN, title, authors, year and description, whether or not they
        // were highlighted. School tags are reset only through their own dismiss listener.
        Spannable revert = new SpannableString(isbn.getText());
        revert.setSpan(new BackgroundColorSpan(Color.WHITE), 0, revert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        isbn.setText(revert);

        Spannable revert1 = new SpannableString(txtTitle.getText());
        revert1.setSpan(new BackgroundColorSpan(Color.WHITE), 0, revert1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTitle.setText(revert1);

        Spannable revert2 = new SpannableString(txtAutor.getText());
        revert2.setSpan(new BackgroundColorSpan(Color.WHITE), 0, revert2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtAutor.setText(revert2);

        Spannable revert3 = new SpannableString(grif_name.getText());
        revert3.setSpan(new BackgroundColorSpan(Color.WHITE), 0, revert3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        grif_name.setText(revert3);

        Spannable revert4 = new SpannableString(description.getText());
        revert4.setSpan(new BackgroundColorSpan(Color.WHITE), 0, revert4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setText(revert4);
    }

    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_book;
    }
}
