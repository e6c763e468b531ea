/*
 * Lets the signed-in user view and edit their profile stored under USERS/<uid>. onCreateView reads
 * that node once to fill the picture, name, notifications box and the list of the user's own
 * posts, then wires the edits. Name changes go to NAME and the auth display name, the box writes
 * NOTIFICATIONS, a button sends a password reset email, and tapping the picture opens the image
 * picker. onActivityResult uploads the chosen image to Firebase Storage and stores its download
 * URL as PROFILE_PIC.
 */
package com.brinoto.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoto.R;
import com.brinoto.adapters.PostAdapter;
import com.brinoto.models.Post;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UserSettingsFragment extends Fragment {

    /**
     * Points at the current user's node; set in onCreateView before any listener below can use it.
     */
    private DatabaseReference mUserReference;
    private ImageView profilepic;
    private CheckBox notifications;
    private EditText name;
    private List<Post> userPosts;
    private TextView yourposts;
    private RecyclerView yourpostsList;

    // newInstance constructor for creating fragment with arguments
    public static UserSettingsFragment newInstance() {
        // The bundle carries no values.
        UserSettingsFragment fragment = new UserSettingsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_usersettings, container, false);

        profilepic = rootView.findViewById(R.id.settings_profile);
        notifications = rootView.findViewById(R.id.settings_notifs);
        name = rootView.findViewById(R.id.settings_name);
        yourposts = rootView.findViewById(R.id.settings_yourposts);
        yourpostsList = rootView.findViewById(R.id.settings_yourposts_list);
        mUserReference = FirebaseDatabase.getInstance().getReference().child("USERS").child(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mUserReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The user may have left the screen before the data arrives
                if (!isAdded()) return;

                if (dataSnapshot.hasChild("PROFILE_PIC")) {
                    // Glide loads the stored URL into the view; a user without PROFILE_PIC gets
                    // the bundled logo.
                    Glide.with(getActivity()).load(dataSnapshot.child("PROFILE_PIC").getValue(String.class)).into(profilepic);
                } else
                    profilepic.setImageResource(R.drawable.logo);

                name.setText(dataSnapshot.child("NAME").getValue(String.class));
                // Places the cursor after the loaded name so editing starts at its end.
                name.setSelection(name.getText().toString().length());

                // A missing NOTIFICATIONS value counts as on, as MainActivity stores it for a new user.
                notifications.setChecked(!Boolean.FALSE.equals(dataSnapshot.child("NOTIFICATIONS").getValue(Boolean.class)));

                if (!dataSnapshot.hasChild("POSTS")) {
                    yourposts.setText("No has creado ningun post");
                    yourpostsList.setVisibility(View.GONE);
                } else {

                    userPosts = new ArrayList<>();

                    for (DataSnapshot data : dataSnapshot.child("POSTS").getChildren()) {
                        // Each child of POSTS is mapped onto a Post through Firebase's bean
                        // mapping.
                        userPosts.add(data.getValue(Post.class));
                    }

                    LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                    // Reverse layout together with stack-from-end puts the last post read at the
                    // top of the list while keeping the list anchored at the top.
                    manager.setReverseLayout(true);
                    manager.setStackFromEnd(true);

                    yourpostsList.setLayoutManager(manager);
                    yourpostsList.setAdapter(new PostAdapter(getActivity(), userPosts, true));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Each tap requests a reset email for the account's address and then disables the button,
        // whatever the outcome, so one request is made per view; only success shows a message.
        rootView.findViewById(R.id.settings_changepassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FirebaseAuth auth = FirebaseAuth.getInstance();
                auth.sendPasswordResetEmail(auth.getCurrentUser().getEmail()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            showSnackbar("Hemos enviado un e-mail para que cambies tu contrase\u00f1a a " + auth.getCurrentUser().getEmail());
                        }
                    }
                });

                rootView.findViewById(R.id.settings_changepassword).setEnabled(false);
            }
        });

        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // Only the Done action is consumed; it returns true even when an empty name is
                // ignored, so the keyboard action is still treated as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (!name.getText().toString().isEmpty()) {

                        // Two separate updates: NAME in the database, which other screens read for
                        // display, and the display name on the auth profile.
                        mUserReference.child("NAME").setValue(name.getText().toString());

                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setDisplayName(name.getText().toString()).build();

                        FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates);

                    }

                    handled = true;
                }

                return handled;
            }
        });

        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                mUserReference.child("NOTIFICATIONS").setValue(isChecked);
            }
        });

        profilepic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");

                // Request code 50 identifies the gallery pick; the result arrives in
                // onActivityResult.
                startActivityForResult(pickIntent, 50);
            }
        });

        return rootView;
    }

    private void showSnackbar(String message) {
        closeKeyboard();
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    private void closeKeyboard() {
        if (name != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(name.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK result is handled; data.getData() is the picked image's content URI.
        if (resultCode == Activity.RESULT_OK) {

            final Uri selectedMediaUri = data.getData();
            if (selectedMediaUri.toString().contains("image")) {

                StorageReference mStorageReference = FirebaseStorage.getInstance().getReference().child("profile_pics");
                // The file is stored under its last path segment in the user's own folder, so other
                // users' pictures with the same segment never replace it.
                StorageReference fileRef = mStorageReference.child("image/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + selectedMediaUri.getLastPathSegment());
                UploadTask uploadTask = fileRef.putFile(selectedMediaUri);

                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // getActivity() is needed for the snackbar, so the error is shown only
                        // while attached.
                        if (isAdded()) showSnackbar("Ocurrio un error al subir la imagen");
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                        Uri downloadUrl = taskSnapshot.getDownloadUrl();

                        try {
                            // The round trip through java.net.URL parses the download URL; a
                            // malformed one throws and is caught, so nothing is stored and the
                            // preview is not changed.
                            mUserReference.child("PROFILE_PIC").setValue(new URL(downloadUrl.toString()).toString());

                            // The preview shows the local file right away instead of downloading
                            // the uploaded copy.
                            profilepic.setImageURI(selectedMediaUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
