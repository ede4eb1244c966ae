/*
 * Read-only accessors for one chat message as the message list adapter displays it.
 */
package com.rensavo.wurrd.interfaces;

import java.util.Date;

public interface MessageBubbleContent {
    String getMessage();
    String getAuthorName();
    Date getTimeCreated();
    Date getTimePosted();
    Integer getType();
    Integer getState();
    Long getOperatorSID();
}
