/*
 * An author record for ChatKit's IUser. The id, name and avatar are final, set once, and must be
 * non-null; the online flag is extra state that isOnline exposes.
 */
package app.paket.mile.pojo;

import com.stfalcon.chatkit.commons.models.IUser;

import kotlin.jvm.internal.Intrinsics;

public final class User implements IUser {
    private final boolean isOnline;

    private final String id;

    private final String name;

    private final String avatar;

    public User(String id, String name, String avatar, boolean isOnline) {
        // Each check throws on a null argument, naming it, before any field is assigned.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(avatar, "avatar");
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.isOnline = isOnline;
    }


    @Override
    public String getAvatar() {
        return this.avatar;
    }


    @Override
    public String getId() {
        return this.id;
    }


    public String getName() {
        return this.name;
    }

    public final boolean isOnline() {
        return this.isOnline;
    }
}
