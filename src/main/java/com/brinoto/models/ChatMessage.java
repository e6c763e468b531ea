package com.brinoto.models;

import java.util.Date;

/**
 * One message of a public chat room or a personal chat, stored under its push key.
 */
public class ChatMessage {
    private String messageText;
    private String messageUser;
    private String profilePic;
    /**
     * The field name is the stored child name creator_uid; renaming the getter or setter changes
     * the database key.
     */
    private String creator_uid;
    /**
     * Milliseconds since the epoch, from Date.getTime.
     */
    private long messageTime;

    /**
     * profilePic may be null, e.g. for a sender without a picture.
     */
    public ChatMessage(String messageText, String messageUser, String profilePic, String creator_uid) {
        this.messageText = messageText;
        this.messageUser = messageUser;
        this.profilePic = profilePic;
        this.creator_uid = creator_uid;
        // The send time is kept so the list can show the date
        messageTime = new Date().getTime();
    }

    public ChatMessage() {
        // Needed to read a message back from the database
    }

    public String getMessageText() { return messageText; }
    public void setMessageText(String messageText) { this.messageText = messageText; }

    public String getMessageUser() { return messageUser; }
    public void setMessageUser(String messageUser) { this.messageUser = messageUser; }

    public String getProfilePic() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }

    public String getCreator_uid() { return creator_uid; }
    public void setCreator_uid(String creator_uid) { this.creator_uid = creator_uid; }

    public long getMessageTime() { return messageTime; }
    public void setMessageTime(long messageTime) { this.messageTime = messageTime; }
}
