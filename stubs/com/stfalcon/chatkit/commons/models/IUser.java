// Stand-in for ChatKit (com.github.stfalcon:chatkit), a chat UI library no served registry has:
// the message author interface, with only the members the app's User class implements.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
