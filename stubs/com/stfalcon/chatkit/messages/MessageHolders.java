// Stand-in for ChatKit (com.github.stfalcon:chatkit), a chat UI library no served registry has:
// the row layouts of incoming and outgoing messages.
package com.stfalcon.chatkit.messages;

public class MessageHolders {
    int incomingTextLayout;
    int outcomingTextLayout;
    int incomingImageLayout;
    int outcomingImageLayout;

    public MessageHolders setIncomingTextLayout(int layout) {
        incomingTextLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        outcomingTextLayout = layout;
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        incomingImageLayout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageLayout(int layout) {
        outcomingImageLayout = layout;
        return this;
    }
}
