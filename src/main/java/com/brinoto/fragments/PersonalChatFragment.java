/*
 * Lists the signed-in user's one-to-one conversations and lets them start a new one. onViewCreated
 * attaches a live listener to USERS/<uid>/CONVERSATIONS that refills the keys list, which
 * ListOfChatsAdapter holds by reference, and onDestroyView detaches it. Each row looks up its
 * conversation under PERSONAL CHATS to find the other participant's name and opens
 * PersonalChatActivity when tapped. The floating button opens a dialog that reads every user's
 * NAME once, offers them as autocomplete suggestions, and on confirmation writes a new
 * conversation plus a key record for both users.
 */
package com.brinoto.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.brinoto.R;
import com.brinoto.activities.PersonalChatActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersonalChatFragment extends Fragment {

    /**
     * The same list object is handed to the adapter, so changes made here are what the adapter
     * shows; an entry is null when a CONVERSATIONS child has no key field.
     */
    private List<String> keys;
    private DatabaseReference mainRef;
    private RecyclerView list;
    private TextView noChats;
    private FloatingActionButton fab_new;
    /**
     * Kept so onDestroyView can remove this exact listener.
     */
    private ValueEventListener conversationsListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_personalchat, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        noChats = rootView.findViewById(R.id.pc_no);
        list = rootView.findViewById(R.id.pc_list);
        fab_new = rootView.findViewById(R.id.pc_new);
        fab_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogNewConversation();
            }
        });

        keys = new ArrayList<>();
        mainRef = FirebaseDatabase.getInstance().getReference().child("USERS");
        // This listener stays attached while the view lives and rebuilds keys on every change
        // under the user's CONVERSATIONS node.
        conversationsListener = mainRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("CONVERSATIONS").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each snapshot is the whole CONVERSATIONS node, so the list is rebuilt from
                // scratch rather than patched. getAdapter() is non-null because Firebase delivers
                // callbacks on the main thread after onViewCreated returns, by which time the
                // adapter has been set at the end of that method.
                keys.clear();
                list.getAdapter().notifyDataSetChanged();
                // called records whether any child was read: zero children shows the empty-state
                // text, one or more hide it.
                boolean called = false;

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    keys.add(data.child("key").getValue(String.class));
                    list.getAdapter().notifyDataSetChanged();
                    called = true;
                    noChats.setVisibility(View.INVISIBLE);
                }

                if (!called)
                    noChats.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);
        list.setAdapter(new ListOfChatsAdapter(getActivity(), keys));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops onDataChange from touching the views of a destroyed layout; it removes
        // the same listener object from the same path it was added to.
        mainRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("CONVERSATIONS").removeEventListener(conversationsListener);
    }

    /**
     * The dialog is shown only once the user list has arrived, and its button is enabled only
     * after a suggestion is picked.
     */
    private void showDialogNewConversation() {

        final List<String> names = new ArrayList<>();
        // Maps each display name to its user id; two users with the same NAME collapse into one
        // entry, so only the id read last can be reached from the dropdown.
        final HashMap<String, String> userMap = new HashMap<>();
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_newconversation);

        final AutoCompleteTextView textView = dialog.findViewById(R.id.dnc_user);
        final AppCompatButton btn = dialog.findViewById(R.id.dnc_btn);

        DatabaseReference reference = FirebaseDatabase.getInstance().getReference().child("USERS");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The user may have left the screen before the names arrive
                if (!isAdded()) return;

                // Every child of USERS becomes a suggestion, the current user included.
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    final String name = data.child("NAME").getValue(String.class);
                    names.add(name);
                    userMap.put(name, data.getKey());
                    System.out.println(name);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, names);
                textView.setAdapter(adapter);
                textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long l) {
                        // Each pick enables the button and replaces its click handler, so only the
                        // most recent pick is used when the button is pressed.
                        btn.setEnabled(true);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position refers to the filtered dropdown, not to the full list of names
                                makeNewConversation(userMap.get(adapterView.getItemAtPosition(i)));
                                dialog.dismiss();
                            }
                        });
                    }
                });
                dialog.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // getActivity() is needed for the snackbar, so the error is shown only while the
                // fragment is attached.
                if (isAdded()) showSnackbar("Ocurrio un error al cargar los usuarios");
            }
        });
    }

    /**
     * with is the other user's id. push() creates a new unique key for the conversation, and user1
     * is set to the creator; the row binding names user2 when user1 is the viewer and user1
     * otherwise.
     */
    private void makeNewConversation(String with) {

        DatabaseReference conversationReference = FirebaseDatabase.getInstance().getReference().child("PERSONAL CHATS").push();
        conversationReference.child("user1").setValue(FirebaseAuth.getInstance().getCurrentUser().getUid());
        conversationReference.child("user2").setValue(with);

        // Both users get a record whose key points to the same conversation, which is what each
        // user's live CONVERSATIONS listener reads to build their list.
        mainRef.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("CONVERSATIONS").push().child("key").setValue(conversationReference.getKey());
        mainRef.child(with).child("CONVERSATIONS").push().child("key").setValue(conversationReference.getKey());
    }

    public class ListOfChatsAdapter extends RecyclerView.Adapter<PersonalChatFragment.ListOfChatsAdapter.ViewHolder> {

        // Store a member variable for the conversation keys
        private List<String> keys;
        private Context mContext;
        /**
         * Captured once when the adapter is built and used to decide which participant is the
         * other one.
         */
        private String userId;
        private DatabaseReference personalChats;

        // Pass in the conversation keys into the constructor
        public ListOfChatsAdapter(Context context, List<String> keys) {
            this.keys = keys;
            mContext = context;
            personalChats = FirebaseDatabase.getInstance().getReference().child("PERSONAL CHATS");
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public PersonalChatFragment.ListOfChatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View contactView = inflater.inflate(R.layout.chats_personalavailable, parent, false);

            // Return a new holder instance
            return new PersonalChatFragment.ListOfChatsAdapter.ViewHolder(contactView);
        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(final PersonalChatFragment.ListOfChatsAdapter.ViewHolder viewHolder, int i) {

            // Binding takes two chained single reads: the conversation node for user1 and user2,
            // then USERS/<other id> for NAME. For example, with user1 = A and user2 = B viewed by
            // B, user1 is not B, so the row shows A's NAME.
            final String key = keys.get(i);
            // A reused row takes only the name of the conversation it now shows
            viewHolder.row_with.setTag(key);

            // A null key starts no lookups and gets no click handler here.
            if (key != null) {

                personalChats.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String user1 = dataSnapshot.child("user1").getValue(String.class);
                        String user2 = dataSnapshot.child("user2").getValue(String.class);
                        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("USERS");

                        if (user1.equals(userId)) {
                            mDatabase.child(user2).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The name is applied only if the holder still carries this
                                    // key as its tag; if the row was rebound to another
                                    // conversation before the read returned, the late result is
                                    // dropped.
                                    if (key.equals(viewHolder.row_with.getTag()))
                                        viewHolder.row_with.setText(dataSnapshot.child("NAME").getValue(String.class));
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        } else {
                            mDatabase.child(user1).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (key.equals(viewHolder.row_with.getTag()))
                                        viewHolder.row_with.setText(dataSnapshot.child("NAME").getValue(String.class));
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The tapped row opens PersonalChatActivity with the conversation key under the
                // extra "key".
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mContext, PersonalChatActivity.class).putExtra("key", key));
                    }
                });
            }
        }

        // Returns the total count of items in the list
        @Override
        public int getItemCount() {
            // This reads the shared list, so the fragment's notifyDataSetChanged calls pick up its
            // current size.
            return keys.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView row_with;

            public ViewHolder(View itemView) {
                super(itemView);

                row_with = itemView.findViewById(R.id.pa_row);
            }
        }
    }

    private void closeKeyboard() {
        if (fab_new != null) {
            // The keyboard is hidden using the window token of the floating button, which is in
            // the same window as the dialog's owner.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fab_new.getWindowToken(), 0);
        }
    }

    private void showSnackbar(String message) {
        // A short snackbar on the activity's content view, then the keyboard is hidden so it does
        // not cover the message.
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
        closeKeyboard();
    }

}
