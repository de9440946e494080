/*
 * A mutable record of one received push message: its sender, the time it arrived on the device,
 * and its text. The GCM listener fills it in through setters before handing it to the inbox
 * adapter.
 */
package com.daltavio.flashzone.model;

import java.util.Date;

public class InboxMessage {

    private int messageId;

    private String sender;

    private Date date;

    private String message;

    public String getSender() {
        return sender;
    }

    public void setMessageId(int id) {
        this.messageId = id;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void reset() {

    }
}
