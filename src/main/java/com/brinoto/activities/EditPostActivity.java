package com.brinoto.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.brinoto.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Edits the title and category of one of the user's own posts (extra KEY), on the screen that
 * created it without its media part, in both places AddPostActivity writes the post.
 */
public class EditPostActivity extends AddPostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hiding the media label leaves the files stored with the post untouched, because only
        // title and category are written here.
        findViewById(R.id.ap_addimage).setVisibility(View.GONE);
        final EditText title = findViewById(R.id.ap_name);
        final Spinner category = findViewById(R.id.ap_category);

        // The same KEY names the post both under POSTS and under the signed-in user's POSTS, and
        // both copies are read or written by it.
        String key = getIntent().getStringExtra("KEY");
        final DatabaseReference postRef = FirebaseDatabase.getInstance().getReference().child("POSTS").child(key);
        final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("USERS")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("POSTS").child(key);

        postRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                title.setText(dataSnapshot.child("title").getValue(String.class));
                // The category is matched by the spinner item's text. With no match the spinner
                // keeps its current item, and if several items match the last one wins.
                for (int i = 0; i < category.getCount(); i++) {
                    if (category.getItemAtPosition(i).equals(dataSnapshot.child("category").getValue(String.class))) {
                        category.setSelection(i);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        findViewById(R.id.ap_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = title.getText().toString();
                String selected = category.getSelectedItem().toString();
                // An empty title or the "Categoria" item is refused with the snackbar, and nothing
                // is written.
                if (!name.isEmpty() && !selected.equals("Categoria")) {
                    // Both copies get the same two children, so the user's list shows what POSTS
                    // shows. Likes, likers and files stay as stored.
                    for (DatabaseReference ref : new DatabaseReference[]{postRef, userRef}) {
                        ref.child("title").setValue(name);
                        ref.child("category").setValue(selected);
                    }
                    // The screen closes as soon as the writes are issued, without waiting for them
                    // to finish.
                    onBackPressed();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), "Tienes que llenar todos los campos", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
