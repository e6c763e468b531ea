/*
 * Shows a one-to-one chat stored under "PERSONAL CHATS"/<key> in Firebase Realtime Database, where
 * the key comes from the intent extra "key". onCreate first reads the chat node once to learn its
 * two participants. It then loads the other participant's name as the toolbar title and their FCM
 * token, and only after that wires the send button. Separately it reads the current user's
 * PROFILE_PIC and attaches a persistent listener that rebuilds the shared messages list shown by
 * the inner ChatMessageAdapter. Sent messages are pushed as children of the same chat node, so
 * that listener picks them up, and onDestroy detaches it.
 */
package com.brinoto.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoto.R;
import com.brinoto.models.ChatMessage;
import com.bumptech.glide.Glide;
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

public class PersonalChatActivity extends AppCompatActivity
{

    /**
     * Points at this chat's node. Both the one-off participant read and the persistent message
     * listener hang off it, and onDestroy uses it to detach chatListener.
     */
    private DatabaseReference chatReference;
    private List<ChatMessage> messages;
    /**
     * Both are filled by asynchronous single reads and stay null until those return. A null
     * profilePic is stored in the message and makes the adapter show the default logo.
     */
    private String fcm, profilePic;
    /**
     * Handle returned by addValueEventListener, kept only so onDestroy can remove the same
     * listener.
     */
    private ValueEventListener chatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_chat);


        Toolbar toolbar = findViewById(R.id.pcr_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The key is the chat's push id, such as the one PostAdapter.makeNewConversation passes in
        // the "key" extra.
        chatReference = FirebaseDatabase.getInstance().getReference().child("PERSONAL CHATS").child(getIntent().getStringExtra("key"));


        //usado para sacar la fcm del usuario y ponr el titulo
        chatReference.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The chat node holds the two participant uids as plain string children next to
                // the pushed messages.
                final String user1 = dataSnapshot.child("user1").getValue(String.class);
                final String user2 = dataSnapshot.child("user2").getValue(String.class);

                //referencia a los usuarios
                final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("USERS");
                // Only user1 is compared with the signed-in uid; any other uid falls to the else
                // branch and reads user1's profile. A signed-in user is required, since
                // getCurrentUser() is dereferenced.
                if (user1.equals(FirebaseAuth.getInstance().getCurrentUser().getUid()))
                {
                    //1q si eres user1 vas y pillas el nombre y fcm del 2
                    mDatabase.child(user2).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            getSupportActionBar().setTitle(dataSnapshot.child("NAME").getValue(String.class)); //pone el titulo del nombre del otro user
                            // fcm stays null until this read returns; a message sent earlier
                            // marks no token.
                            fcm = dataSnapshot.child("FCM").getValue(String.class);
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {}
                    });
                }
                else
                {
                    //1q si eres user2 vas y pillas el nombre y fcm del 1
                    mDatabase.child(user1).addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            getSupportActionBar().setTitle(dataSnapshot.child("NAME").getValue(String.class)); //pone el titulo del nombre del otro user
                            fcm = dataSnapshot.child("FCM").getValue(String.class);
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {}
                    });
                }


                // The send button gets its listener only inside this callback, so taps before the
                // chat node's first read returns do nothing.
                FloatingActionButton fab = findViewById(R.id.pcr_send);

                    final EditText input = findViewById(R.id.pcr_input);
                    fab.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick (View view){
                            // push() creates a new time-ordered unique key under the chat node, so
                            // messages appear in the order they were sent when the listener
                            // iterates the children.
                            DatabaseReference messageRef = chatReference.push();
                            // Empty input is sent as well; profilePic may still be null here if
                            // its read has not returned.
                            messageRef.setValue(new ChatMessage(input.getText().toString(), FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), profilePic, FirebaseAuth.getInstance().getCurrentUser().getUid()));

                            // Rebuilds a reference to the same path as in onCreate, so
                            // chatReference keeps pointing at this chat.
                            chatReference = FirebaseDatabase.getInstance().getReference().child("PERSONAL CHATS").child(getIntent().getStringExtra("key"));

                            // Marks the peer's FCM token under the new message, once it has loaded
                            // and where the peer has one.
                            if (fcm != null) messageRef.child("FCM").child(fcm).setValue(true);
                            // Cleared only after the message has been handed to setValue, whose
                            // write completes asynchronously.
                            input.setText("");
                        }
                    });

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // One-off read of the sender's picture URL; a missing node leaves profilePic null.
        FirebaseDatabase.getInstance().getReference().child("USERS").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("PROFILE_PIC").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists())
                {
                    profilePic = dataSnapshot.getValue(String.class);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The adapter keeps this same list object, so the clear and add calls in the listener
        // change what it shows directly.
        messages = new ArrayList<>();
        final RecyclerView listOfMessages = findViewById(R.id.pcr_list);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        listOfMessages.setLayoutManager(mLayoutManager);
        listOfMessages.setAdapter(new ChatMessageAdapter(PersonalChatActivity.this, messages));


        // Persistent listener until the activity is destroyed: every change rebuilds the whole list
        // from the chat node's children.
        chatListener = chatReference.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Every data change rebuilds the list from scratch, so edits and deletions on the
                // server are reflected, not just additions.
                messages.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren())
                {
                    try
                    {
                        // The user1 and user2 strings are children here too; any child whose
                        // conversion to ChatMessage throws is skipped by the catch.
                        messages.add(snapshot.getValue(ChatMessage.class));
                        listOfMessages.getAdapter().notifyDataSetChanged();
                        // After each add, size() - 1 is the index of the message just added, so
                        // the list scrolls to the newest message.
                        listOfMessages.smoothScrollToPosition(messages.size() - 1);
                    }
                    catch (Exception e)
                    {

                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Without this, the listener would keep firing and updating this activity's views after it
        // is gone.
        chatReference.removeEventListener(chatListener);
    }

    /**
     * With forever set, the message stays until dismissed (LENGTH_INDEFINITE); otherwise it shows
     * for LENGTH_LONG.
     */
    private void showSnackbar(String msg, boolean forever)
    {
        if(forever)
        {
            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE).show();
        }
        else
        {
            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Makes the toolbar's up arrow act exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Inner, non-static class, so it can hand PersonalChatActivity.this to Glide. It reads the
     * list passed in by reference and never copies it.
     */
    public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder>
    {
        private List<ChatMessage> messages ;
        private Context mContext;

        public ChatMessageAdapter(Context context, List<ChatMessage> comments)
        {
            messages = comments;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.chat_message, parent, false);
            // Return a new holder instance
            return new ViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            ChatMessage currentMessage = messages.get(position);

            viewHolder.row_creator.setText(currentMessage.getMessageUser());
            viewHolder.row_message.setText(currentMessage.getMessageText());
            viewHolder.row_date.setText(getDate(currentMessage.getMessageTime()));

            // A message stored without a picture URL falls back to the bundled logo. Otherwise
            // Glide loads the URL into the row.
            if (currentMessage.getProfilePic() == null)
            {
                viewHolder.userPic.setImageResource(R.drawable.logo);
            }
            else
            {
                Glide.with(PersonalChatActivity.this)
                        .load(currentMessage.getProfilePic())
                        .into(viewHolder.userPic);
            }
        }

        /**
         * Turns epoch milliseconds into day-month-year text in the device's default time zone. The
         * time of day is dropped.
         */
        private String getDate(long time)
        {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(time);
            return DateFormat.format("dd-MM-yyyy", cal).toString();
        }

        @Override
        public int getItemCount()
        {
            return messages.size();
        }
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView row_creator, row_message, row_date;
            public ImageView userPic;
            public ViewHolder(View itemView)
            {
                super(itemView);
                this.row_creator = itemView.findViewById(R.id.chatmessage_user);
                this.row_message = itemView.findViewById(R.id.chatmessage_text);
                this.row_date = itemView.findViewById(R.id.chatmessage_time);
                this.userPic = itemView.findViewById(R.id.chatmessage_pic);
            }
        }
    }

    /**
     * Holds the time, user and text views of a chat_message row. Unlike the adapter's ViewHolder,
     * it has no picture view.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageTime;
        TextView messageUser;
        TextView messageText;


        public MessageViewHolder(View v)
        {
            super(v);
            messageTime =  v.findViewById(R.id.chatmessage_time);
            messageUser =  v.findViewById(R.id.chatmessage_user);
            messageText =  v.findViewById(R.id.chatmessage_text);
        }
    }
}
