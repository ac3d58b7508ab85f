/*
 * Stand-in for Firebase Cloud Messaging's message: the id and the data map that
 * the push service delivers with it.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * May be null here, unlike Firebase, whose map is never null.
     */
    public Map<String, String> getData() {
        return data;
    }
}
