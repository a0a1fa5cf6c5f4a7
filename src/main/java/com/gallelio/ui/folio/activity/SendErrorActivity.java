/*
 * Shows a form where the reader describes a problem at a spot in a book and posts it to the
 * server. The book position (chapter, content id, filename and a percent range) arrives as string
 * extras, which onCreate reads once. Each tap on the send button posts those values with the
 * current text, using needAuthorization(false), to a path built from the content id. A result code
 * of 0 closes the screen. Any other code shows the server's result text in a toast and keeps the
 * form open, and a request exception shows its message the same way.
 */
package com.gallelio.ui.folio.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gallelio.ui.folio.core.ICallBackTApi;
import com.gallelio.ui.folio.core.RequestException;
import com.gallelio.ui.folio.core.SimpleApi;
import com.gallelio.ui.folio.model.FeedbackModel;
import com.gallelio.ui.folio.utils.Utils;

import ru.calsazo.reader.R;

public class SendErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_errors);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Сообщить о проблеме");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These extras are read once, when the screen is created. A missing extra stays null and
        // is handed to addPostParams as null.
        String chapterId = getIntent().getStringExtra("chapter");
        String bookFileName = getIntent().getStringExtra("content_id");
        String filename = getIntent().getStringExtra("filename");
        String percent_from = getIntent().getStringExtra("percent_from");
        String percent_to = getIntent().getStringExtra("percent_to");

        EditText edit_errors = findViewById(R.id.edit_errors);

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback text is read when the button is clicked, so each tap sends what is
                // typed at that moment. Each tap builds and runs a new request. The content_id
                // extra is used both in the URL path and as a post field.
                new SimpleApi<>(SendErrorActivity.this)
                        .needAuthorization(false)
                        .setUrl("content/" + bookFileName + "/send-feedback")
                        .addPostParams("feedback_text", edit_errors.getText().toString())
                        .addPostParams("content_id", bookFileName)
                        .addPostParams("filename", filename)
                        .addPostParams("chapter", chapterId)
                        .addPostParams("percent_from", percent_from)
                        .addPostParams("percent_to", percent_to)
                        .setCallBackApi(FeedbackModel.class, new ICallBackTApi<FeedbackModel>() {
                            @Override
                            public void onComplete(FeedbackModel model, Context ctx) {
                                // Only code 0 counts as success and closes the screen. For any
                                // other code the form stays open with its text, so the user can
                                // send it again.
                                if (model.code == 0) {
                                    SendErrorActivity.this.finish();
                                } else {
                                    Toast.makeText(SendErrorActivity.this, model.result, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onException(RequestException e) {
                                Toast.makeText(SendErrorActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }).run(1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the soft keyboard, then handles the toolbar Up arrow the same way as the
                // system Back button.
                Utils.hideKeyboard(this);
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
