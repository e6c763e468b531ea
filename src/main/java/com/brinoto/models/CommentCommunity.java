package com.brinoto.models;

import java.util.List;

/**
 * A comment on an article (BLOGS/<key>/comments) or on a post (POSTS/<key>/comments).
 */
public class CommentCommunity {
    private String message;
    private String creator;
    private String profilePic;
    /**
     * The comment's own key, kept inside its value as well.
     */
    private String key;
    private long createdAt;
    private int likes;
    /**
     * Lists of uids; a user should be in at most one of likers and dontlikers, with likes kept as
     * a separate counter.
     */
    private List<String> likers;
    private List<String> dontlikers;

    public CommentCommunity() {
        // Needed to read a comment back from the database
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }

    public String getProfilePic() { return profilePic; }
    public void setProfilePic(String profilePic) { this.profilePic = profilePic; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public int getLikes() { return likes; }
    public void setLikes(int likes) { this.likes = likes; }

    public List<String> getLikers() { return likers; }
    public void setLikers(List<String> likers) { this.likers = likers; }

    public List<String> getDontlikers() { return dontlikers; }
    public void setDontlikers(List<String> dontlikers) { this.dontlikers = dontlikers; }
}
