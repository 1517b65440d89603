/*
 * Holds one track of the play list: id, title, category, artist and URL. It is Serializable, so
 * the whole object can go through Java serialization. Only id and title can be changed here.
 */
package com.altemex.unikar.karlibrary.model;

import java.io.Serializable;

/**
 * One track of the play list.
 */
public class MusicPlayData implements Serializable {
    /**
     * 0 until setId is called; title likewise stays null until set.
     */
    private long id;
    private String title;
    private String category;
    private String artist;
    private String url;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }
}
