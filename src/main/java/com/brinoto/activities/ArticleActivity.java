/*
 * Shows a web article inside a WebView and lets the signed-in user share its link, open its
 * comments, and like or don't-like it. The article URL from the intent is hashed into a key under
 * BLOGS in Firebase Realtime Database. onCreate reads that record once, seeds it if it is absent,
 * then wires the click listeners and paints the user's current vote. A vote takes two steps:
 * setLike or setDontLike moves the user id between the likers and dontlikers lists in one
 * transaction, and only when that changed something does updateTransaction adjust the shared likes
 * counter and refresh the count on screen.
 */
package com.brinoto.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinoto.R;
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

public class ArticleActivity extends AppCompatActivity {

    private ProgressBar loading;
    private WebView webViewArticle;
    /**
     * url is the page loaded and shared; firebaseUrl is url's hash code as a decimal string and
     * names this article's record under BLOGS.
     */
    private String url, firebaseUrl;
    private DatabaseReference blogReference;
    private ImageView share, like, dontlike, comment;
    private TextView likes, nOfComments;
    /**
     * Resolved inside the first database callback, before any listener that reads them is
     * attached, so the vote tints never see the default 0.
     */
    private int colorLike, colorUnlike, colorPrimary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        Toolbar toolbar = findViewById(R.id.article_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The TOPIC extra only picks the toolbar title; an unknown topic keeps the layout's title,
        // and a missing one falls back to "Articulo".
        String topicSended = getIntent().getStringExtra("TOPIC");
        if (topicSended != null) {
            switch (getIntent().getStringExtra("TOPIC")) {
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
                default: break;
            }
        } else {
            getSupportActionBar().setTitle("Articulo");
        }
        url = getIntent().getStringExtra("URL");
        // The key depends only on the hash, so the same URL reaches the same record in every
        // session; a negative hash such as -42 gives the key "-42".
        firebaseUrl = String.valueOf(url.hashCode());
        // Must run after url is set, because setupwebViewArticle ends by loading it.
        setupwebViewArticle();

        share = findViewById(R.id.article_share);
        like = findViewById(R.id.article_like);
        dontlike = findViewById(R.id.article_dontlike);
        comment = findViewById(R.id.article_comment);
        nOfComments = findViewById(R.id.article_commentnumber);
        likes = findViewById(R.id.article_likes);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Mira este post que encontre en Frix: " + url +
                                " Descarga la app!" + "\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        blogReference = FirebaseDatabase.getInstance().getReference().child("BLOGS");

        // Everything that needs the record (comment button, count, vote state, vote listeners) is
        // set up inside this one-shot read, so those buttons do nothing until the data has
        // arrived.
        blogReference.child(firebaseUrl).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){
                    //In order to able to retrieve the object i need to set something
                    DatabaseReference blogRef = blogReference.child(firebaseUrl);
                    // Each seeded list holds one placeholder entry so that the loops in setLike
                    // and setDontLike have an element on which to reach their last index and
                    // append the user.
                    List<String> nonNull = new ArrayList<>();
                    nonNull.add("NON NULL");
                    blogRef.child("likers").setValue(nonNull);
                    blogRef.child("dontlikers").setValue(nonNull);
                    blogRef.child("likes").setValue(0);
                }
                //go to comments of blog post
                comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ArticleActivity.this, CommentBlogActivity.class);
                        intent.putExtra("KEY", firebaseUrl);
                        // The comments screen gets the same record key plus the topic, which it
                        // can use as its title.
                        intent.putExtra("TITLE", getIntent().getStringExtra("TOPIC"));
                        startActivity(intent);
                    }
                });

                //Check if i actually have likes to update or not
                if (dataSnapshot.child("likes").getValue(Integer.class) != null) {
                    likes.setText(String.valueOf(dataSnapshot.child("likes").getValue(Integer.class)));
                }

                //get the uid
                final String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                //Get the three colors, utilizing ContextCompat
                colorLike = ContextCompat.getColor(ArticleActivity.this, R.color.like);
                colorPrimary = ContextCompat.getColor(ArticleActivity.this, R.color.colorPrimary);
                colorUnlike = ContextCompat.getColor(ArticleActivity.this, R.color.unlike);

                //Check if the user already likes or dont likes the post
                userLikesPost(userId);
                userDontLikesPost(userId);

                //OnclickListener to change the colors and update
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The colours change right away, while the stored counts update later
                        // through the asynchronous transactions.
                        setLike(userId, likes);
                        dontlike.setColorFilter(colorPrimary);
                        like.setColorFilter(colorLike);

                    }
                });
                dontlike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDontLike(userId, likes);
                        like.setColorFilter(colorPrimary);
                        dontlike.setColorFilter(colorUnlike);
                    }
                });
                // The comment count comes from a separate read of the comments child.
                setNofComments(nOfComments);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows how many children sit under the record's comments node; a post with no comments has
     * zero children, so 0 is shown.
     */
    private void setNofComments(final TextView textView) {
        blogReference.child(firebaseUrl).child("comments").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    textView.setText(String.valueOf(dataSnapshot.getChildrenCount()));
                } catch (Exception e) {
                    textView.setText(String.valueOf(0));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void setupwebViewArticle() {
        webViewArticle = findViewById(R.id.article_webview);
        loading = findViewById(R.id.article_loading);

        // JavaScript must be enabled because onPageFinished hides page parts by running
        // javascript: URLs.
        webViewArticle.getSettings().setJavaScriptEnabled(true);
        webViewArticle.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webViewArticle.getSettings().setAppCacheEnabled(true);
        webViewArticle.getSettings().setAppCachePath(getCacheDir().getPath());
        // LOAD_CACHE_ELSE_NETWORK serves a cached copy whenever one exists, even an old one, and
        // only goes to the network otherwise.
        webViewArticle.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //Try to accelerate the view with hardware rendering
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webViewArticle.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webViewArticle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webViewArticle.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webViewArticle, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Each statement hides the first element with that class; a class with no match
                // makes its statement throw and stops the rest of this function, so the following
                // call runs the source-tags rule on its own.
                webViewArticle.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('td-banner-wrap-full')[0].style.display='none';" +
                        "document.getElementsByClassName('td-header-menu-wrap-full')[0].style.display='none';" +
                        "document.getElementsByClassName('td-crumb-container')[0].style.display='none';" +
                        "document.getElementsByClassName('td-category')[0].style.display='none';" +
                        "document.getElementsByClassName('td-post-sharing td-post-sharing-top')[0].style.display='none';" +
                        "document.getElementsByClassName('dcl-disqus-thread')[0].style.display='none';" +
                        "document.getElementsByClassName('td-sub-footer-container')[0].style.display='none';" +
                        "document.getElementsByClassName('td-post-sharing td-post-sharing-bottom td-with-like')[0].style.display='none';" +
                        "document.getElementsByClassName('td-ss-main-sidebar')[0].style.display='none';" +
                        "document.getElementsByClassName('td-block-row td-post-next-prev')[0].style.display='none';" +
                        "document.getElementsByClassName('td_block_related_posts')[0].style.display='none';" +
                        "document.getElementsByClassName('td_block_template_1 widget widget_text')[0].style.display='none';" +
                        "document.getElementsByClassName('td-post-source-tags')[0].style.display='none';" +
                        "document.getElementsByClassName('td-container')[0].style.display='none';" +
                        "})()");
                webViewArticle.loadUrl("javascript:(function() { " +
                        "document.getElementsByClassName('td-post-source-tags')[0].style.display='none';" +
                        "})()");
                // The spinner goes away as soon as the page finishes, but the WebView only becomes
                // visible when the 2000 ms timer ends; its 1000 ms ticks do nothing.
                loading.setVisibility(View.GONE);

                //Lets add a small delay with CountDownTimer to wait for the webview to load completely
                new CountDownTimer(2000, 1000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        webViewArticle.setVisibility(View.VISIBLE);
                    }
                }.start();
            }
        });
        webViewArticle.loadUrl(url);
    }

    //Clear the resources of activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webViewArticle != null) {
            // Releases the WebView once the activity is gone; the null check covers an onCreate
            // that did not reach setupwebViewArticle.
            webViewArticle.destroy();
        }
    }

    /**
     * Records a don't-like. The user is removed from likers and added to dontlikers in one
     * transaction on the post's record, so a second tap or another user's vote is never
     * overwritten; once the lists are stored, the counter is adjusted through updateTransaction.
     */
    private void setDontLike(final String userId, final TextView likes) {
        blogReference.child(firebaseUrl).runTransaction(new Transaction.Handler() {
            // Set when the lists change, so the counter drops once after they are stored.
            private boolean submitted;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Reset on every pass because Firebase can run doTransaction again with fresher
                // data when the record changed on the server, and only the last pass's flag may
                // decide onComplete.
                submitted = false;
                try {
                    // A list stored in the database comes back from getValue as an ArrayList of
                    // its entries.
                    List<String> likers = (ArrayList) mutableData.child("likers").getValue();
                    List<String> dontlikers = (ArrayList) mutableData.child("dontlikers").getValue();

                    //Substract a like
                    for (int i = 0; i < likers.size(); i++) {
                        if (likers.get(i).equals(userId)) {
                            likers.remove(i);
                            submitted = true;
                        }
                    }
                    //Store the array after substracting
                    mutableData.child("likers").setValue(likers);


                    // Trace with dontlikers ["NON NULL"] and user u1: at j=0 no match and j is the
                    // last index, so u1 is appended; the loop goes on to j=1, finds u1 and breaks.
                    for (int j = 0; j < dontlikers.size(); j++) {

                        //Check is the user is in the array
                        if (dontlikers.get(j).equals(userId)) {
                            //dont add him again to dontlikers
                            break;
                        }
                        //If it gets to the end and he is not in the list add 1 dontlike
                        if (j == (dontlikers.size() - 1)) {
                            submitted = true;
                            //Add him to the array
                            dontlikers.add(userId);
                            //Set the value of the new array.
                            mutableData.child("dontlikers").setValue(dontlikers);
                        }
                    }
                } catch (Exception e) {
                }
                // The data is committed as changed, or unchanged when nothing matched.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // committed is false when the transaction failed or was aborted; submitted false
                // means the user had no like and was already in dontlikers, so the counter stays.
                if (committed && submitted) {
                    updateTransaction(false, likes);
                }
            }
        });
    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Mirror of setDontLike. One like goes up whether it cancels a don't-like or is a new like.
     */
    private void setLike(final String userId, final TextView likes) {
        blogReference.child(firebaseUrl).runTransaction(new Transaction.Handler() {
            private boolean submitted;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Reset for each retry of doTransaction, as in setDontLike.
                submitted = false;
                try {
                    List<String> likers = (ArrayList) mutableData.child("likers").getValue();
                    List<String> dontlikers = (ArrayList) mutableData.child("dontlikers").getValue();

                    // Taking the user out of dontlikers is the first half of the switch; the list
                    // is written back whether or not it changed.
                    for (int j = 0; j < dontlikers.size(); j++) {
                        if (dontlikers.get(j).equals(userId)) {
                            dontlikers.remove(j);
                            submitted = true;
                        }
                    }

                    //Store the array after substracting
                    mutableData.child("dontlikers").setValue(dontlikers);

                    // Trace with likers ["NON NULL"] and user u1: at i=0 no match and i is the
                    // last index, so u1 is appended and submitted set; at i=1 the new entry
                    // matches and the loop breaks.
                    for (int i = 0; i < likers.size(); i++) {

                        //Stop if the user already likes the post
                        if (likers.get(i).equals(userId)) {
                            break;
                        }
                        //If it gets to the end and he is not in the list add 1 like
                        if (i == (likers.size() - 1)) {
                            //Add him to the array
                            likers.add(userId);
                            //Set the value of the new array.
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
                // Runs updateTransaction(true) only when the lists actually changed, so a repeated
                // tap by someone who already likes adds nothing.
                if (committed && submitted) {
                    updateTransaction(true, likes);
                }
            }
        });
    }

    /**
     * Moves the shared likes counter by one in its own transaction, so votes from several users
     * add up instead of overwriting each other; like true adds one, false takes one away.
     */
    private void updateTransaction(final boolean like, final TextView likes) {
        blogReference.child(firebaseUrl).child("likes").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A missing counter counts as 0: with like true it becomes 1, with like false -1;
                // an existing 5 becomes 6 or 4.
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
                if (databaseError == null) {
                    // The snapshot holds the committed value, so the screen shows the server's
                    // total, including other users' votes.
                    likes.setText(String.valueOf(dataSnapshot.getValue(Integer.class)));
                }
            }
        });
    }

    /**
     * Tints the don't-like icon when the user's id is in dontlikers; the tint happens in the
     * callback, and the return value is not the result of that check.
     */
    private boolean userDontLikesPost(final String userId) {
        blogReference.child(firebaseUrl).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is assumed present; onCreate seeds it when the record is first created.
                ArrayList<String> users = (ArrayList<String>) dataSnapshot.child("dontlikers").getValue();
                for (String user : users
                        ) {
                    if (user.equals(userId)) {
                        dontlike.setColorFilter(colorUnlike);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return false;
    }

    /**
     * Same check as userDontLikesPost, but over likers and tinting the like icon.
     */
    private void userLikesPost(final String userId) {
        blogReference.child(firebaseUrl).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<String> users = (ArrayList<String>) dataSnapshot.child("likers").getValue();
                for (String user : users
                        ) {
                    if (user.equals(userId)) {
                        like.setColorFilter(colorLike);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
