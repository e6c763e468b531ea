/*
 * Shows the comments stored under one blog entry in Firebase Realtime Database and lets the
 * signed-in user add one. onCreate reads the entry key and a title code from the launching intent,
 * builds blogRef, and calls setupComments, which attaches a live listener that refills one shared
 * list and refreshes the inner adapter on every change. The keyboard's done action passes the
 * typed text to sendMessage, which writes a new child; the live listener then brings it into the
 * list. onDestroy detaches that listener, so setupComments must have run before the activity is
 * destroyed.
 */
package com.brinoto.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoto.R;
import com.brinoto.models.CommentCommunity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CommentBlogActivity extends AppCompatActivity {
    private EditText message;
    private DatabaseReference blogRef;
    private RecyclerView list;
    private String key;
    /**
     * Kept so onDestroy can detach exactly the listener that setupComments registered.
     */
    private ValueEventListener commentsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_blog);

        Toolbar toolbar = findViewById(R.id.cb_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Maps a category code from the intent to a display title; an unknown code leaves the
        // toolbar's default title, and a missing extra gives "Articulo".
        if (getIntent().getStringExtra("TITLE") != null) {
            switch (getIntent().getStringExtra("TITLE")) {
                case "ANIME":
                    getSupportActionBar().setTitle("Anime");
                    break;
                case "VIDEOGAMES":
                    getSupportActionBar().setTitle("Videojuegos");
                    break;
                case "SAGAS":
                    getSupportActionBar().setTitle("Sagas");
                    break;
                case "COMICS":
                    getSupportActionBar().setTitle("Comics");
                    break;
            }
        } else {
            getSupportActionBar().setTitle("Articulo");
        }


        // The KEY extra names the blog entry, and blogRef is built from it below.
        key = getIntent().getStringExtra("KEY");
        message = findViewById(R.id.commentsblog_message);
        list = findViewById(R.id.commentsblog_list);

        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the done action sends; returning false for any other action leaves it to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendMessage(message.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        // Every read and write here sits under BLOGS/<key>/comments.
        blogRef = FirebaseDatabase.getInstance().getReference().child("BLOGS").child(key);
        setupComments();
    }

    private void setupComments() {
        // The adapter and the listener share this one list instance, so the listener fills it in
        // place and only needs to notify the adapter.
        final List<CommentCommunity> comments = new ArrayList<>();
        list.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        final CommentCommunityAdapter adapter = new CommentCommunityAdapter(this, comments);
        list.setAdapter(adapter);

        commentsListener = blogRef.child("comments").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each change event delivers the whole comments node, so the list is rebuilt from
                // scratch rather than appended to; the order follows the snapshot's children.
                comments.clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    comments.add(data.getValue(CommentCommunity.class));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showSnackbar("Ocurrio un error al cargar los comentarios", false);
            }
        });
    }

    private void sendMessage(String messagetxt) {
        if (!messagetxt.isEmpty()) {
            // push() creates a child with a newly generated unique key, so a new comment never
            // replaces an earlier one.
            DatabaseReference commentRef = blogRef.child("comments").push();
            commentRef.child("message").setValue(messagetxt);
            // Needs a signed-in user, because getCurrentUser() is dereferenced directly.
            commentRef.child("creator").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            // Stored as epoch milliseconds; the adapter's getDate turns it back into a
            // day-month-year string.
            commentRef.child("createdAt").setValue(System.currentTimeMillis());
            showSnackbar("Comentario agregado correctamente", false);
            // The snackbar and the cleared field follow right after the writes are issued, without
            // waiting for the server to confirm them.
            message.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blogRef.child("comments").removeEventListener(commentsListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Hides the soft keyboard using the RecyclerView's window token; the null check covers a call
     * made before onCreate has found the list.
     */
    private void closeKeyboard() {
        if (list != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(list.getWindowToken(), 0);
        }
    }

    /**
     * forever selects an indefinite snackbar and otherwise a long one; every call in this class
     * passes false.
     */
    private void showSnackbar(String message, boolean forever) {
        closeKeyboard();
        if (forever) {
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE).show();
        } else {
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        }
    }

    public class CommentCommunityAdapter extends RecyclerView.Adapter<CommentCommunityAdapter.ViewHolder> {
        private List<CommentCommunity> comments;
        private Context mContext;

        public CommentCommunityAdapter(Context context, List<CommentCommunity> items) {
            comments = items;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflate the custom layout
            View contactView = inflater.inflate(R.layout.chat_message, parent, false);
            // Return a new holder instance
            return new ViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Margins are in pixels and are set again on every bind, so each row gets the same
            // spacing even after it is recycled.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(20, 10, 20, 10);
            viewHolder.itemView.setLayoutParams(lp);

            final CommentCommunity currentComment = comments.get(position);
            viewHolder.row_creator.setText(currentComment.getCreator());
            viewHolder.row_message.setText(currentComment.getMessage());
            viewHolder.row_date.setText(getDate(currentComment.getCreatedAt()));
        }

        /**
         * Formats epoch milliseconds as two-digit day, two-digit month and four-digit year, joined
         * by dashes; the Calendar uses the device's default time zone.
         */
        private String getDate(long time) {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(time);
            return DateFormat.format("dd-MM-yyyy", cal).toString();
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        /**
         * Looks up the creator, text and time views of the chat_message layout once, so binding
         * only sets their text.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView row_creator;
            public TextView row_message;
            public TextView row_date;

            public ViewHolder(View itemView) {
                super(itemView);
                row_creator = itemView.findViewById(R.id.chatmessage_user);
                row_message = itemView.findViewById(R.id.chatmessage_text);
                row_date = itemView.findViewById(R.id.chatmessage_time);
            }
        }
    }
}
