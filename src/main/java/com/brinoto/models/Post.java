package com.brinoto.models;

import java.util.List;

/**
 * A community post as AddPostActivity writes it under POSTS/<key> and USERS/<uid>/POSTS/<key>.
 */
public class Post {
    /**
     * The stored category and files children have no field here, so they are not read into a Post.
     */
    private String title;
    private String creator;
    private String creator_uid;
    /**
     * Equals the post's own key under POSTS, as the post is written.
     */
    private String key;
    private int likes;
    /**
     * Stored lists start with the entry "NON NULL", so an empty vote list still exists; that entry
     * is not a user.
     */
    private List<String> likers;
    private List<String> dontlikers;

    public Post() {
        // Needed to read a post back from the database
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }

    public String getCreator_uid() { return creator_uid; }
    public void setCreator_uid(String creator_uid) { this.creator_uid = creator_uid; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public int getLikes() { return likes; }
    public void setLikes(int likes) { this.likes = likes; }

    public List<String> getLikers() { return likers; }
    public void setLikers(List<String> likers) { this.likers = likers; }

    public List<String> getDontlikers() { return dontlikers; }
    public void setDontlikers(List<String> dontlikers) { this.dontlikers = dontlikers; }
}
