/*
 * Public chat room screen: lists every message stored under the CHAT room named in the intent,
 * posts new ones with a ten-second cooldown, and starts a private conversation when a sender's
 * name is tapped. onCreate fetches the user's profile picture, wires the send button, and attaches
 * a lasting listener that rebuilds the messages list. The inner adapter reads that same list
 * object, so every rebuild shows up once it is notified. onDestroy detaches the listener and
 * cancels the cooldown timer.
 */
package com.brinoto.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class ChatRoomActivity extends AppCompatActivity {

    private DatabaseReference chatReference;
    /**
     * The adapter holds this very list, so clearing and filling it here changes what the
     * RecyclerView shows.
     */
    private List<ChatMessage> messages;
    /**
     * Filled asynchronously; it stays null until that read finishes or when the user has no
     * picture, and messages sent meanwhile carry null, which the adapter shows as the logo.
     */
    private String profilePic;
    /**
     * Cooldown flag: cleared when a message is sent and set again by the timer ten seconds later.
     */
    private boolean canPostMessages = true;
    private CountDownTimer timer;
    private ValueEventListener roomListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);

        // 10000 ms cooldown; the 1000 ms ticks do nothing, only onFinish matters.
        timer = new CountDownTimer(10000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                canPostMessages = true;
            }
        };

        Toolbar toolbar = findViewById(R.id.cr_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Retrieve the profile pic and later get it in a string
        FirebaseDatabase.getInstance().getReference().child("USERS")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("PROFILE_PIC")
                .addListenerForSingleValueEvent(new ValueEventListener() {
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

        //Get a reference to the current room
        chatReference = FirebaseDatabase.getInstance().getReference().child("CHAT").child(getIntent().getStringExtra("CHATROOM"));
        //Create a ChatMessage using a reference to the current room, a String for the message, the uid, profilepicture
        final FloatingActionButton fab = findViewById(R.id.chatroom_send);
        final EditText input = findViewById(R.id.chatroom_input);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(canPostMessages) {
                    // Seteamos los valores de la clase Chatmessage, enviar el push al final
                    chatReference.push().setValue(new ChatMessage(input.getText().toString(),
                            FirebaseAuth.getInstance().getCurrentUser().getDisplayName(), profilePic, FirebaseAuth.getInstance().getCurrentUser().getUid()));
                    // Borramos el texto del EditText
                    input.setText("");
                    // Posting is blocked until the timer's onFinish; taps in between only show the
                    // wait message.
                    canPostMessages = false;
                    timer.start();
                } else {
                    showSnackbar("Tienes que esperar 10 segundos para enviar otro mensaje", false);
                }
            }
        });

        messages = new ArrayList<>();
        final RecyclerView listOfMessages = findViewById(R.id.chatroom_list);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        listOfMessages.setLayoutManager(mLayoutManager);
        // The adapter's list and this activity's messages field are the same object.
        listOfMessages.setAdapter(new ChatMessageAdapter(this, messages));

        // This listener stays attached until the activity is destroyed and reloads the whole room
        // on every change, rebuilding the list from scratch.
        roomListener = chatReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Clearing first makes each snapshot replace the list instead of being appended to
                // what is already shown.
                messages.clear();
                listOfMessages.getAdapter().notifyDataSetChanged();
                for (DataSnapshot data:dataSnapshot.getChildren()){
                    try {
                        // A child that cannot be mapped to ChatMessage throws and is skipped by
                        // the catch, and the rest still load.
                        messages.add(data.getValue(ChatMessage.class));
                        //Notify that we changed the values
                        listOfMessages.getAdapter().notifyDataSetChanged();
                        //Go to latest item
                        listOfMessages.smoothScrollToPosition(messages.size()-1);
                    }catch (Exception e) {

                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops room updates from reaching the list once the screen is gone, and cancels a
        // cooldown still running.
        chatReference.removeEventListener(roomListener);
        timer.cancel();
    }

    /**
     * forever picks an indefinite Snackbar; otherwise it uses the long duration.
     */
    private void showSnackbar(String message, boolean forever) {
        if (forever) {
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE).show();
        } else {
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        }
    }
    /**
     * with is the uid of the user tapped in a message row.
     */
    private void makeNewConversation(String with) {
        // Start a new conversation with another user
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Tapping one's own name does nothing.
        if (!with.equals(uid)) {
            // A new conversation node gets a generated key and records both participants as user1
            // and user2.
            DatabaseReference conversationReference = FirebaseDatabase.getInstance().getReference().child("PERSONAL CHATS").push();
            conversationReference.child("user1").setValue(uid);
            conversationReference.child("user2").setValue(with);

            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
            //store it in the current users list conversations
            mDatabase.child("USERS").child(uid).child("CONVERSATIONS").push().child("key").setValue(conversationReference.getKey());
            //store it to the another user aswell
            mDatabase.child("USERS").child(with).child("CONVERSATIONS").push().child("key").setValue(conversationReference.getKey());
            //goto conversation activity with the chat
            startActivity(new Intent(this, PersonalChatActivity.class).putExtra("key", conversationReference.getKey()));
        }
    }
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Turns each ChatMessage in the shared list into a row showing sender, text, date and picture.
     */
    public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
        private Context mContext;
        private List<ChatMessage> messages;

        public ChatMessageAdapter(Context context, List<ChatMessage> comments) {
            messages = comments;
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);
            View contactView = inflater.inflate(R.layout.chat_message, parent, false);

            return new ViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // position indexes the shared list, which getItemCount reports in full.
            final ChatMessage currentMessage = messages.get(position);

            viewHolder.row_creator.setText(currentMessage.getMessageUser());
            viewHolder.row_creator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the sender's name opens a private conversation with that sender.
                    makeNewConversation(currentMessage.getCreator_uid());
                }
            });
            viewHolder.row_message.setText(currentMessage.getMessageText());
            // The stored time is in milliseconds and is shown as a date only, with no time of day.
            viewHolder.row_date.setText(getDate(currentMessage.getMessageTime()));


            // Put default image if doesnt have one
            if (currentMessage.getProfilePic()==null) {
                // The app logo stands in when the message has no picture.
                viewHolder.userPic.setImageResource(R.drawable.logo);
            } else {
                Glide.with(ChatRoomActivity.this).load(currentMessage.getProfilePic()).into(viewHolder.userPic);
            }
        }
        /**
         * Formats epoch milliseconds as day-month-year, for example "05-03-2020".
         */
        private String getDate(long time) {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(time);
            return DateFormat.format("dd-MM-yyyy", cal).toString();
        }
        @Override
        public int getItemCount() {
            return messages.size();
        }


        /**
         * Caches the four views of one chat_message row so binding does not look them up each
         * time.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView row_creator;
            public TextView row_message;
            public TextView row_date;
            public ImageView userPic;

            public ViewHolder(View itemView) {
                super(itemView);
                row_creator = itemView.findViewById(R.id.chatmessage_user);
                row_message = itemView.findViewById(R.id.chatmessage_text);
                row_date = itemView.findViewById(R.id.chatmessage_time);
                userPic = itemView.findViewById(R.id.chatmessage_pic);
            }
        }
    }

    /**
     * Holds the time, user and text views of a chat_message row, looked up by the same ids as
     * ViewHolder.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageTime, messageText;
        TextView messageUser;

        public MessageViewHolder(View v) {
            super(v);
            messageTime = v.findViewById(R.id.chatmessage_time);
            messageUser = v.findViewById(R.id.chatmessage_user);
            messageText = v.findViewById(R.id.chatmessage_text);
        }
    }
}
