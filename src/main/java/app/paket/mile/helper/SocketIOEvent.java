/*
 * Pairs each event constant with a fixed string name, which getValue returns unchanged.
 */
package app.paket.mile.helper;

public enum SocketIOEvent {

    CHATS("chats"),
    CHAT_GROUP("chat-group"),
    CACHES("caches"),
    WORKERS("workers");

    private final String value;


    private SocketIOEvent(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

}
