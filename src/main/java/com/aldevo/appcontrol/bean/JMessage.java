/*
 * Mutable, serializable message record. Getters and setters store values unchecked, so a new
 * instance starts unread, with id and time 0 and null title and content.
 */
package com.aldevo.appcontrol.bean;

import java.io.Serializable;

/**
 * 消息，publishTime 单位为秒
 */
public class JMessage implements Serializable {
    private int id;
    private String title;
    private String content;
    private boolean read;
    private int publishTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getPublishTime() {
        return publishTime;
    }

    /**
     * There is no range check, so any int is stored, including 0 or a negative value.
     */
    public void setPublishTime(int publishTime) {
        this.publishTime = publishTime;
    }
}
