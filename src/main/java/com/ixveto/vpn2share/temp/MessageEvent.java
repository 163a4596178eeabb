package com.ixveto.vpn2share.temp;

/**
 * Posted on the EventBus to the fragments. The code says what happened (see Client and Server),
 * the message is shown to the user when it is not empty.
 */
public class MessageEvent {
    public final String message;
    public final int code;

    public MessageEvent(String message, int code) {
        this.message = message;
        this.code = code;
    }
}
