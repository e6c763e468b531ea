/*
 * Shows and manages the comments under one community post in Firebase Realtime Database: posting
 * with a 20-second wait between posts, replying by prefilling a mention, editing a comment's text
 * in place, and liking or disliking. onCreate starts a one-time read of the user's profile
 * picture, which sendMessage later stores on each new comment; it then builds postRef and calls
 * setupComments, which attaches a live listener that rebuilds the shared list and refreshes the
 * adapter. A vote goes through setLike or setDontLike, which run a transaction on the comment's
 * voter lists and, only when that changed them, call updateTransaction to move the numeric likes
 * counter and show its new value. onDestroy removes the listener and cancels the timer.
 */
package com.brinoto.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinoto.R;
import com.brinoto.models.CommentCommunity;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CommentsCommunityActivity extends AppCompatActivity {
    private EditText message;
    private DatabaseReference postRef;
    private RecyclerView list;
    private String key;
    /**
     * Null until the single read in onCreate returns, and stays null when the user has no
     * PROFILE_PIC; a comment sent while it is null gets no picture and the adapter shows the logo
     * instead.
     */
    private String profilePic;
    private ValueEventListener commentsListener;

    /**
     * Together with canPostMessages, the timer forms the posting wait: the flag goes false on a
     * send and back to true when the timer finishes.
     */
    private CountDownTimer timer;
    private boolean canPostMessages = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commentscommunity);

        // Runs 20000 ms in 1000 ms ticks; the ticks do nothing, and only onFinish matters, because
        // it lifts the block.
        timer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                canPostMessages = true;
            }
        };

        Toolbar toolbar = findViewById(R.id.cc_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The title is taken from the intent extra as given, with no mapping.
            getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));
        }

        // One read of USERS/<uid>/PROFILE_PIC, so a picture changed later is not picked up by this
        // screen; it also needs a signed-in user.
        FirebaseDatabase.getInstance().getReference().child("USERS").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("PROFILE_PIC").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    profilePic = dataSnapshot.getValue(String.class);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


        key = getIntent().getStringExtra("KEY");
        message = findViewById(R.id.commentscomunnity_message);
        list = findViewById(R.id.commentscomunnity_list);


        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A worked case: a send at time t locks posting; a done press at t+5 s only shows
                // the wait message, and presses after t+20 s send again.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // An empty comment sends nothing and starts no wait
                    if (canPostMessages && !message.getText().toString().isEmpty()) {
                        // Send first, then lock, then start the countdown, so the first comment is
                        // never blocked by its own wait.
                        sendMessage(message.getText().toString(), profilePic);
                        canPostMessages = false;
                        timer.start();
                    } else if (!canPostMessages) {
                        showSnackbar("Tienes que esperar 20 segundos para enviar otro comentario", false);
                    }
                    // Reported as handled even when nothing was sent, so the done press goes no
                    // further.
                    handled = true;
                }
                return handled;
            }
        });

        // Comments live under POSTS/<key>/comments, and the edit and vote code below reach each
        // one by its stored key.
        postRef = FirebaseDatabase.getInstance().getReference().child("POSTS").child(key);
        setupComments();
    }

    private void setupComments() {
        final List<CommentCommunity> comments = new ArrayList<>();
        list.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        list.setLayoutManager(manager);
        final CommentCommunityAdapter adapter = new CommentCommunityAdapter(this, comments);
        list.setAdapter(adapter);

        commentsListener = postRef.child("comments").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The whole comments node arrives on each change, so the list is cleared and
                // refilled in the snapshot's order.
                comments.clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    comments.add(data.getValue(CommentCommunity.class));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void sendMessage(String messagetxt, String pic) {
        if (!messagetxt.isEmpty()) {
            // Firebase Realtime Database keeps no empty list, so both voter lists start with this
            // placeholder entry; the vote loops can only append when they reach the last index,
            // which needs at least one element.
            List<String> nonNull = new ArrayList<>();
            nonNull.add("NON NULL");
            // push() gives the comment a fresh unique key, so concurrent posts land in separate
            // children.
            DatabaseReference commentRef = postRef.child("comments").push();
            commentRef.child("message").setValue(messagetxt);
            commentRef.child("creator").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
            commentRef.child("createdAt").setValue(System.currentTimeMillis());
            commentRef.child("profilePic").setValue(pic);
            commentRef.child("creator_uid").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
            commentRef.child("likes").setValue(0);
            // The node stores its own push key so the adapter can later address it through
            // getKey() for edits and votes.
            commentRef.child("key").setValue(commentRef.getKey());
            commentRef.child("likers").setValue(nonNull);
            commentRef.child("dontlikers").setValue(nonNull);
            showSnackbar("Comentario agregado correctamente", false);
            message.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        postRef.child("comments").removeEventListener(commentsListener);
        // Cancelling keeps onFinish from running after the activity is gone.
        timer.cancel();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void closeKeyboard() {
        if (list != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(list.getWindowToken(), 0);
        }
    }

    /**
     * forever picks an indefinite snackbar and otherwise a long one; every call in this class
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
            View contactView = inflater.inflate(R.layout.comment_message, parent, false);
            // Return a new holder instance
            return new ViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // Margins are in pixels and are reapplied on each bind, so recycled rows keep the same
            // spacing.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(20, 10, 20, 10);
            viewHolder.itemView.setLayoutParams(lp);

            final CommentCommunity currentComment = comments.get(position);
            viewHolder.row_creator.setText(currentComment.getCreator());
            viewHolder.row_message.setText(currentComment.getMessage());
            viewHolder.noflikes.setText(String.valueOf(currentComment.getLikes()));
            viewHolder.row_date.setText(getDate(currentComment.getCreatedAt()));


            // With no stored picture the app logo is shown; otherwise Glide loads the stored value
            // into the row's image view.
            if (currentComment.getProfilePic() == null) {
                viewHolder.userPic.setImageResource(R.drawable.logo);
            } else {
                Glide.with(CommentsCommunityActivity.this).load(currentComment.getProfilePic()).into(viewHolder.userPic);
            }

            // Needs a signed-in user; this id is the one the vote lists are checked against and
            // written with.
            final String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            final int colorLike = ContextCompat.getColor(mContext, R.color.like);
            final int colorPrimary = ContextCompat.getColor(mContext, R.color.grey);
            final int colorUnlike = ContextCompat.getColor(mContext, R.color.unlike);

            // Both icons are reset to grey first, because a recycled holder would otherwise keep
            // the previous row's colours; then at most one is tinted, with a like checked first.
            viewHolder.like.setColorFilter(colorPrimary);
            viewHolder.dontlike.setColorFilter(colorPrimary);
            if (userLikesComment(currentComment, userId))
                viewHolder.like.setColorFilter(colorLike);
            else if (userDontLikesComment(currentComment, userId))
                viewHolder.dontlike.setColorFilter(colorUnlike);


            // The icons change colour at once, before the asynchronous transaction finishes; the
            // count text is updated later by updateTransaction.
            viewHolder.like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setLike(currentComment.getKey(), userId, viewHolder.noflikes);
                    viewHolder.dontlike.setColorFilter(colorPrimary);
                    viewHolder.like.setColorFilter(colorLike);
                }
            });

            viewHolder.dontlike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDontLike(currentComment.getKey(), userId, viewHolder.noflikes);
                    viewHolder.like.setColorFilter(colorPrimary);
                    viewHolder.dontlike.setColorFilter(colorUnlike);
                }
            });

            // Reply replaces the input text with "@" plus the creator's name and a space, then
            // focuses the input so the user types after the mention.
            viewHolder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    message.setText("");
                    message.setText("@" + currentComment.getCreator() + " ");
                    message.requestFocus();
                }
            });


            // Shows the inline editor in place of the message text; each click sets a new done
            // listener on the editor, replacing any earlier one.
            viewHolder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewHolder.edit_et.setVisibility(View.VISIBLE);
                    viewHolder.row_message.setVisibility(View.INVISIBLE);

                    viewHolder.edit_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {

                                // An empty edit writes nothing and leaves the editor open;
                                // otherwise only the message child is overwritten, and the row
                                // text is set directly without waiting for the live listener.
                                if (!viewHolder.edit_et.getText().toString().isEmpty()) {
                                    postRef.child("comments").child(currentComment.getKey()).child("message").setValue(viewHolder.edit_et.getText().toString());
                                    viewHolder.edit_et.setVisibility(View.GONE);
                                    viewHolder.row_message.setVisibility(View.VISIBLE);
                                    viewHolder.row_message.setText(viewHolder.edit_et.getText().toString());
                                }
                                handled = true;
                            }
                            return handled;
                        }
                    });

                }
            });
        }

        // The vote is one transaction on the comment, so a vote made meanwhile is never
        // overwritten; the counter moves once after the lists are stored.
        private void setDontLike(final String key, final String userId, final TextView likes) {
            // Within one transaction, removes the user from likers and adds them to dontlikers
            // when absent; submitted records whether either list changed.
            postRef.child("comments").child(key).runTransaction(new Transaction.Handler() {
                private boolean submitted;

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // The library may run doTransaction more than once when the stored data
                    // changed meanwhile, so the flag is reset and reflects only the last run.
                    submitted = false;
                    try {
                        // Array-like nodes come back from getValue() as lists, hence the casts to
                        // ArrayList.
                        List<String> likers = (java.util.ArrayList<String>) mutableData.child("likers").getValue();
                        List<String> dontlikers = (java.util.ArrayList<String>) mutableData.child("dontlikers").getValue();

                        for (int i = 0; i < likers.size(); i++) {
                            if (likers.get(i).equals(userId)) {
                                likers.remove(i);
                                submitted = true;
                            }
                        }

                        mutableData.child("likers").setValue(likers);

                        // Appends only when the scan reaches the last index without a match.
                        // Example: ["NON NULL"] and user u1: at i=0 there is no match and i is the
                        // last index, so u1 is added; at i=1 the loop then finds u1 and breaks.
                        // With ["NON NULL","u1"] it breaks at i=1 and writes nothing.
                        for (int i = 0; i < dontlikers.size(); i++) {
                            if (dontlikers.get(i).equals(userId)) {
                                break;
                            }

                            if (i == dontlikers.size() - 1) {
                                submitted = true;
                                dontlikers.add(userId);
                                mutableData.child("dontlikers").setValue(dontlikers);
                            }
                        }
                    } catch (Exception e) {
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // The counter moves, down by one here, only when the transaction committed and
                    // its last run changed a list, so a repeated dislike leaves the count as it
                    // is.
                    if (committed && submitted)
                        updateTransaction(key, false, likes);
                }
            });
        }

        /**
         * The mirror of setDontLike: removes the user from dontlikers, adds them to likers when
         * absent, and on a change moves the counter up by one.
         */
        private void setLike(final String key, final String userId, final TextView likes) {
            postRef.child("comments").child(key).runTransaction(new Transaction.Handler() {
                private boolean submitted;

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    submitted = false;
                    try {
                        List<String> likers = (java.util.ArrayList<String>) mutableData.child("likers").getValue();
                        List<String> dontlikers = (java.util.ArrayList<String>) mutableData.child("dontlikers").getValue();

                        // Same removal step as in setDontLike, applied to the other list.
                        for (int i = 0; i < dontlikers.size(); i++) {
                            if (dontlikers.get(i).equals(userId)) {
                                dontlikers.remove(i);
                                submitted = true;
                            }
                        }

                        mutableData.child("dontlikers").setValue(dontlikers);

                        for (int i = 0; i < likers.size(); i++) {
                            if (likers.get(i).equals(userId)) {
                                break;
                            }

                            if (i == likers.size() - 1) {
                                likers.add(userId);
                                mutableData.child("likers").setValue(likers);
                                submitted = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    if (committed && submitted)
                        updateTransaction(key, true, likes);
                }
            });
        }

        /**
         * A separate transaction on the likes child only, so concurrent votes each move the stored
         * count.
         */
        private void updateTransaction(String key, final boolean like, final TextView likes) {
            postRef.child("comments").child(key).child("likes").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // A missing count counts as 0: a like stores 1 and a dislike stores -1; a
                    // stored 3 becomes 4 on a like or 2 on a dislike.
                    Integer currentValue = mutableData.getValue(Integer.class);
                    if (like) {
                        if (currentValue == null) {
                            mutableData.setValue(1);
                        } else {
                            mutableData.setValue(currentValue + 1);
                        }
                    } else {
                        if (currentValue == null) {
                            mutableData.setValue(-1);
                        } else {
                            mutableData.setValue(currentValue - 1);
                        }
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // A failed transaction gives no snapshot, and the count shown stays
                    if (databaseError == null)
                        likes.setText(String.valueOf(dataSnapshot.getValue(Integer.class)));
                }
            });
        }

        /**
         * Linear scan of the comment's dontlikers for the exact user id; the list is expected to
         * be present, which the placeholder written by sendMessage provides.
         */
        private boolean userDontLikesComment(CommentCommunity comment, String userId) {
            for (String user : comment.getDontlikers()) {
                if (user.equals(userId))
                    return true;
            }
            return false;
        }

        private boolean userLikesComment(CommentCommunity comment, String userId) {
            for (String user : comment.getLikers()) {
                if (user.equals(userId))
                    return true;
            }
            return false;
        }

        /**
         * Formats epoch milliseconds as two-digit day, two-digit month and four-digit year, joined
         * by dashes, in the device's default time zone.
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
         * Looks up the views of the comment_message layout once; edit_et is the inline editor that
         * the edit button shows in place of row_message.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView row_creator;
            public TextView row_message;
            public TextView row_date;
            public ImageView userPic;
            public EditText edit_et;
            public TextView edit;
            public TextView reply;
            public TextView noflikes;
            public ImageView like;
            public ImageView dontlike;

            public ViewHolder(View itemView) {
                super(itemView);
                row_creator = itemView.findViewById(R.id.commentmessage_user);
                row_message = itemView.findViewById(R.id.commentmessage_text);
                row_date = itemView.findViewById(R.id.commentmessage_time);
                userPic = itemView.findViewById(R.id.commentmessage_pic);
                edit = itemView.findViewById(R.id.commentmessage_edit);
                reply = itemView.findViewById(R.id.commentmessage_reply);
                noflikes = itemView.findViewById(R.id.commentmessage_likes);
                edit_et = itemView.findViewById(R.id.commentmessage_editmessage);
                like = itemView.findViewById(R.id.commentmessage_like);
                dontlike = itemView.findViewById(R.id.commentmessage_dontlike);
            }
        }
    }
}
