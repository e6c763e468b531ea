/*
 * Binds Post objects to post_row views in a RecyclerView. Each row shows the post's title, likes,
 * creator, comment count and any image or video, and offers like, dislike, share, comment and
 * start-conversation actions. Attachments and comment counts are fetched per bind with single
 * reads under POSTS/<key>. A vote runs two transactions in sequence: one on the post node moves
 * the user between the likers and dontlikers lists, and only if that commits with a change does a
 * second transaction on "likes" adjust the counter and refresh the row's text. The own flag
 * replaces the voting controls with an edit button on every row.
 */
package com.brinoto.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brinoto.R;
import com.brinoto.activities.CommentsCommunityActivity;
import com.brinoto.activities.EditPostActivity;
import com.brinoto.activities.PersonalChatActivity;
import com.brinoto.models.Post;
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
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder>
{
    /**
     * The caller's list, kept by reference; getItemCount and onBindViewHolder read it directly.
     */
    private List<Post> posts ;
    private Context mContext;
    /**
     * Database root from which every POSTS and USERS path in this adapter is built.
     */
    private DatabaseReference mainRef;
    /**
     * Applies to every row: when set, the vote controls are hidden and the edit button is shown.
     */
    private boolean own;

    public PostAdapter(Context context, List<Post> posts, boolean own) {
        this.posts = posts;
        mContext = context;
        mainRef = FirebaseDatabase.getInstance().getReference();
        this.own = own;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View contactView = inflater.inflate(R.layout.post_row, parent, false);
        // Return a new holder instance
        return new ViewHolder(contactView);
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position)
    {
        final Post currentPost = posts.get(position);


        viewHolder.row_title.setText(currentPost.getTitle());
        viewHolder.row_likes.setText(String.valueOf(currentPost.getLikes()));
        viewHolder.row_creator.setText("Creado por " + currentPost.getCreator());
        // Tapping the creator's name opens a new private conversation with that creator.
        viewHolder.row_creator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                makeNewConversation(currentPost.getCreator_uid());
            }
        });



        viewHolder.row_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                shareAction(currentPost);
            }
        });

        viewHolder.row_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, CommentsCommunityActivity.class);
                // CommentsCommunityActivity receives the post key and title under the extras "KEY"
                // and "TITLE".
                intent.putExtra("KEY", currentPost.getKey());
                intent.putExtra("TITLE", currentPost.getTitle());
                mContext.startActivity(intent);

            }
        });
        // Requires a signed-in user; this uid is what the like and dislike lists are matched
        // against.
        final String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        final int colorLike = ContextCompat.getColor(mContext, R.color.like);
        final int colorPrimary = ContextCompat.getColor(mContext, R.color.grey);
        final int colorUnlike = ContextCompat.getColor(mContext, R.color.unlike);

        // Liked takes precedence: a user in both lists is shown only as a liker. Both tints start
        // grey, so a recycled row never keeps a previous post's colour.
        viewHolder.row_like.setColorFilter(colorPrimary);
        viewHolder.row_dontlike.setColorFilter(colorPrimary);
        if (userLikesPost(currentPost, userId))
        {
            viewHolder.row_like.setColorFilter(colorLike);
        }
        else if (userDontLikesPost(currentPost, userId))
        {
            viewHolder.row_dontlike.setColorFilter(colorUnlike);
        }

        viewHolder.row_like.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tints switch at once, whether or not the transaction ends up changing
                // anything. The count text changes only later, from updateTransaction's committed
                // value.
                setLike(currentPost, userId, viewHolder.row_likes);
                viewHolder.row_dontlike.setColorFilter(colorPrimary);
                viewHolder.row_like.setColorFilter(colorLike);
            }
        });
        viewHolder.row_dontlike.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setDontLike(currentPost, userId, viewHolder.row_likes);
                viewHolder.row_like.setColorFilter(colorPrimary);
                viewHolder.row_dontlike.setColorFilter(colorUnlike);
            }
        });

        // Each bind starts two more single reads; their callbacks write into the views that were
        // passed at bind time.
        setFilesLinks(currentPost.getKey(), viewHolder.row_image, viewHolder.row_video);
        setNofComments(currentPost, viewHolder.row_nofcomments);



        // Visibility is changed only in this branch; rows of an adapter with own unset keep what
        // the layout declares.
        if (own)
        {
            viewHolder.row_edit.setVisibility(View.VISIBLE);
            viewHolder.row_like.setVisibility(View.GONE);
            viewHolder.row_dontlike.setVisibility(View.GONE);
            viewHolder.row_likes.setVisibility(View.GONE);

            viewHolder.row_edit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mContext.startActivity(
                            new Intent(mContext, EditPostActivity.class).putExtra("KEY", currentPost.getKey())
                    );
                }
            });
        }
    }

    /**
     * Reads POSTS/<key>/files once: an "image" child is loaded with Glide, otherwise the
     * placeholder is shown. A "video" child reveals and plays the VideoView, otherwise the view is
     * hidden.
     */
    private void setFilesLinks(String key, final ImageView image, final VideoView video)
    {
        mainRef.child("POSTS").child(key).child("files").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                if (dataSnapshot.hasChild("image"))
                {
                    String imageURL = dataSnapshot.child("image").getValue(String.class);
                    Glide.with(mContext)
                            .load(imageURL)
                            .into(image);
                }
                else
                {
                    // Cancels any Glide load still pending on this view, so it cannot replace the
                    // placeholder set next.
                    Glide.clear(image);
                    image.setImageResource(R.drawable.placeholder_image);
                }

                if (dataSnapshot.hasChild("video"))
                {
                    // Height is three times a 16:9 height for the screen width. For a 1080 px
                    // screen: 1080 * 9 / 16 = 607 in integer division, times 3 gives 1821 px.
                    video.getLayoutParams().height = (getScreenWidth(mContext)* 9 / 16)*3;
                    video.setVisibility(View.VISIBLE);

                    String videoUrl = dataSnapshot.child("video").getValue(String.class);
                    video.setVideoURI(Uri.parse(videoUrl));
                    video.requestFocus();
                    video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(final MediaPlayer mp)
                        {
                            // The video loops and starts muted.
                            mp.setLooping(true);
                            mp.start();
                            mp.setVolume(0, 0);

                            video.setOnTouchListener(new View.OnTouchListener()
                            {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent)
                                {
                                    // The first touch turns sound on. Returning false leaves the
                                    // touch unconsumed, so other handlers still receive it.
                                    mp.setVolume(1, 1);
                                    return false;
                                }
                            });
                        }
                    });
                }
                else
                {
                    video.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows how many children the post's "comments" node has; a missing node has no children and
     * shows 0.
     */
    private void setNofComments(Post post, final TextView textView)
    {
        mainRef.child("POSTS").child(post.getKey()).child("comments").addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                try
                {
                    textView.setText(String.valueOf(dataSnapshot.getChildrenCount()));
                }
                catch (Exception e)
                {
                    textView.setText(String.valueOf(0));
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Returns the default display's width in pixels, as reported by Display.getSize.
     */
    public static int getScreenWidth(Context c)
    {
        int screenWidth = 0;

        if (screenWidth == 0)
        {

            WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;

        }

        return screenWidth;
    }

    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html)
    {
        Spanned result;

        // On API 24 and later the two-argument form is used with flag 0, the legacy parsing mode.
        // Older versions use the deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = Html.fromHtml(html, 0);
        else
            result = Html.fromHtml(html);
        return result;
    }

    /**
     * Moves the user from likers to dontlikers and lowers "likes" by one. The lists change in one
     * transaction on the post, so a vote made meanwhile is never overwritten; the counter drops
     * once after they are stored.
     */
    private void setDontLike(final Post post, final String userId, final TextView likes)
    {
        mainRef.child("POSTS").child(post.getKey()).runTransaction(new Transaction.Handler()
        {
            // Records whether this run changed either list. It is reset at the top because the
            // database may call doTransaction again with fresher data.
            private boolean submitted;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData)
            {
                submitted = false;
                try
                {
                    // A missing list makes getValue return null, and the next size() call throws.
                    // The catch then lets the transaction return whatever was set before the
                    // exception.
                    List<String> likers = (ArrayList<String>)mutableData.child("likers").getValue();
                    List<String> dontlikers = (ArrayList<String>)mutableData.child("dontlikers").getValue();
                    // Removes entries equal to userId from likers and marks the run as a change.
                    for (int i=0; i<likers.size(); i++)
                    {
                        if (likers.get(i).equals(userId))
                        {
                            likers.remove(i);
                            submitted = true;
                        }
                    }
                    mutableData.child("likers").setValue(likers);
                    // userId is appended only when the loop reaches the last index without meeting
                    // it. For ["a","b"] and user "c": index 0 misses, index 1 misses and is last,
                    // so "c" is appended. The next pass finds "c" and breaks. An empty list skips
                    // the loop body, so nothing is appended.
                    for (int i=0; i<dontlikers.size(); i++)
                    {
                        if (!dontlikers.get(i).equals(userId))
                        {
                            if (i==dontlikers.size()-1)
                            {
                                submitted = true;
                                dontlikers.add(userId);
                                mutableData.child("dontlikers").setValue(dontlikers);
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch (Exception e)
                {

                }
                // Always commits, so the lists written above are stored as they are.
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot)
            {
                // A removal from likers or an append to dontlikers each lead to a single decrement
                // here.
                if (committed && submitted)
                {
                    updateTransaction(post.getKey(), false, likes);
                }
            }
        });
    }

    /**
     * Mirror of setDontLike with the lists swapped. It removes userId from dontlikers and appends
     * it to likers under the same last-index rule. Once committed with a change, it raises "likes"
     * by one.
     */
    private void setLike(final Post post, final String userId, final TextView likes)
    {
        mainRef.child("POSTS").child(post.getKey()).runTransaction(new Transaction.Handler()
        {
            private boolean submitted;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData)
            {
                // Reset for each attempt, because the transaction function can be rerun on newer
                // server data.
                submitted = false;
                try
                {
                    List<String> likers = (ArrayList<String>)mutableData.child("likers").getValue();
                    List<String> dontlikers = (ArrayList<String>)mutableData.child("dontlikers").getValue();
                    // Any match in dontlikers is removed and counts as a change.
                    for (int i=0; i<dontlikers.size(); i++)
                    {
                        if (dontlikers.get(i).equals(userId))
                        {
                            dontlikers.remove(i);
                            submitted = true;
                        }
                    }
                    mutableData.child("dontlikers").setValue(dontlikers);
                    // Example: likers ["x"] and user "y". Index 0 is the last and does not match,
                    // so "y" is appended; the following pass matches "y" and breaks.
                    for (int i=0; i<likers.size(); i++)
                    {
                        if (!likers.get(i).equals(userId))
                        {
                            if (i==likers.size()-1)
                            {
                                likers.add(userId);
                                mutableData.child("likers").setValue(likers);
                                submitted = true;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch (Exception e)
                {

                }
                // Always reports success, so the modified lists are committed.
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot)
            {
                // The counter changes only after the list transaction committed and actually moved
                // the user.
                if (committed && submitted)
                {
                    updateTransaction(post.getKey(), true, likes);
                }
            }
        });
    }

    /**
     * Adds or subtracts one from POSTS/<key>/likes in its own transaction. A missing value counts
     * as zero, so it becomes 1 or -1. A stored 5 becomes 6 on a like and 4 on a dislike.
     */
    private void updateTransaction(String key, final boolean like, final TextView likes)
    {
        mainRef.child("POSTS").child(key).child("likes").runTransaction(new Transaction.Handler()
        {
            @Override public Transaction.Result doTransaction(MutableData mutableData)
            {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (like)
                {
                    if (currentValue == null)
                    {
                        mutableData.setValue(1);
                    } else {
                        mutableData.setValue(currentValue + 1);
                    }
                }
                else
                {
                    if (currentValue == null)
                    {
                        mutableData.setValue(-1);
                    } else {
                        mutableData.setValue(currentValue - 1);
                    }
                }
                return Transaction.success(mutableData);
            }

            @Override public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot)
            {
                // Shows the committed value; dataSnapshot is what the server holds after the
                // transaction, and a failed one gives none, so the count shown stays.
                if (databaseError == null)
                {
                    likes.setText(String.valueOf(dataSnapshot.getValue(Integer.class)));
                }
            }
        });
    }

    /**
     * Linear scan of the dontlikers list in the locally loaded Post. It reflects the post as last
     * loaded, not live database state.
     */
    private boolean userDontLikesPost(Post post, String userId) {
        for (String user : post.getDontlikers())
        {
            if (user.equals(userId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the creator is the current user. Otherwise every call pushes a new
     * PERSONAL CHATS node, with the current uid as user1 and the creator as user2. It records the
     * node's key under both users' CONVERSATIONS and opens PersonalChatActivity with that key. The
     * writes are not awaited before the activity starts.
     */
    private void makeNewConversation(String with)
    {
        String uid =  FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (!with.equals(uid))
        {
            DatabaseReference conversationReference = FirebaseDatabase.getInstance().getReference().child("PERSONAL CHATS").push();
            conversationReference.child("user1").setValue(uid);
            conversationReference.child("user2").setValue(with);
            mainRef.child("USERS").child(uid).child("CONVERSATIONS").push().child("key").setValue(conversationReference.getKey());
            mainRef.child("USERS").child(with).child("CONVERSATIONS").push().child("key").setValue(conversationReference.getKey());

            mContext.startActivity(new Intent(mContext, PersonalChatActivity.class).putExtra("key", conversationReference.getKey()));
        }
    }

    /**
     * Linear scan of the locally loaded likers list. bind uses it to decide which vote icon gets
     * coloured.
     */
    private boolean userLikesPost(Post post, String userId)
    {
        for (String user : post.getLikers())
        {
            if (user.equals(userId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends plain text made of the post title and a store link built from this app's package name.
     * The intent is started directly, with no chooser.
     */
    private void shareAction(Post post)
    {
        Intent sentIntent = new Intent();
        sentIntent.setAction(Intent.ACTION_SEND);
        sentIntent.putExtra(Intent.EXTRA_TEXT, post.getTitle() + "\n\n" + "Descarga la app! " + "\n" + "http://play.google.com/store/apps/details?id=" + mContext.getPackageName());
        sentIntent.setType("text/plain");
        mContext.startActivity(sentIntent);
    }
    @Override
    public int getItemCount()
    {
        return posts.size();
    }

    /**
     * Static holder that looks up each post_row view once per inflated row, so binds reuse the
     * references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView row_creator, row_title, row_likes, row_nofcomments;
        private ImageView row_like, row_dontlike, row_share, row_comment, row_image;
        private VideoView row_video;
        public TextView row_edit;

        public ViewHolder(View itemView)
        {
            super(itemView);
            this.row_creator =  itemView.findViewById(R.id.post_creator);
            this.row_title =  itemView.findViewById(R.id.post_title);
            this.row_likes =  itemView.findViewById(R.id.post_likes);
            this.row_nofcomments =  itemView.findViewById(R.id.post_commentnumber);
            this.row_like =  itemView.findViewById(R.id.post_like);
            this.row_dontlike =  itemView.findViewById(R.id.post_dontlike);
            this.row_share =  itemView.findViewById(R.id.post_share);
            this.row_comment =  itemView.findViewById(R.id.post_comment);
            this.row_image =  itemView.findViewById(R.id.post_image);
            this.row_video =  itemView.findViewById(R.id.post_video);
            this.row_edit =  itemView.findViewById(R.id.post_edit);
        }
    }
}
