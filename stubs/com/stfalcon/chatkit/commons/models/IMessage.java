// Stand-in for ChatKit (com.github.stfalcon:chatkit), a chat UI library no served registry has:
// the message model interface, with only the members the app's Chat class implements.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
