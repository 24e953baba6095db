/*
 * Holds one chat message and presents it to the ChatKit message list through IMessage. The text
 * comes from value, the author from userData, the id from chatId, and the creation time from
 * timeStamp. Every String field and userData start non-null, and each of their setters rejects
 * null, so those getters never return null. Status and timeStamp are plain primitives and have no
 * checks.
 */
package app.paket.mile.pojo;

import com.stfalcon.chatkit.commons.models.IMessage;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public final class Chat implements  IMessage{
    private int status;

    private String fromName="";

    private String fromUsername="";

    private String locationId="";

    /**
     * Taken as epoch milliseconds, because getCreatedAt passes it straight to new Date. For
     * example, 1000 is one second after the epoch.
     */
    private long timeStamp;

    private String value="";

    private String chatId="";

    private String chatPath ="";

    private String organizationId ="";

    /**
     * A placeholder author with an empty id, name and avatar, flagged online. It stays in use
     * until setUserData replaces it, and getUser returns this same object.
     */
    private User userData = new User("","","",true);

    public final int getStatus() {
        return status;
    }

    public final String getFromName() {
        return fromName;
    }

    public final String getFromUsername() {
        return fromUsername;
    }

    public final String getLocationId() {
        return locationId;
    }

    public final long getTimeStamp() {
        return timeStamp;
    }

    public final String getValue() {
        return value;
    }

    public final String getOrganizationId() {
        return organizationId;
    }

    public final void setStatus(int statuses) {
        this.status = statuses;
    }

    public final void setFromName(String fromname) {
        // The Kotlin runtime check throws on a null argument, so a Java caller cannot leave the
        // field null. The same check guards every String and User setter here.
        Intrinsics.checkNotNullParameter(fromname, "<set-?>");
        this.fromName = fromname;
    }

    public final void setFromUsername(String fromusername) {
        Intrinsics.checkNotNullParameter(fromusername, "<set-?>");
        this.fromUsername = fromusername;
    }

    public final void setLocationId(String locationId) {
        Intrinsics.checkNotNullParameter(locationId, "<set-?>");
        this.locationId = locationId;
    }

    public final void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public final void setValue(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.value = value;
    }

    public final void setOrganizationId(String organizationid) {
        Intrinsics.checkNotNullParameter(organizationid, "<set-?>");
        this.organizationId = organizationid;
    }

    public final String getChatId() {
        return this.chatId;
    }

    public final String getChatPath() {
        return this.chatPath;
    }

    public final void setChatId(String chatId) {
        Intrinsics.checkNotNullParameter(chatId, "<set-?>");
        this.chatId = chatId;
    }

    public final void setChatPath(String chatPath) {
        Intrinsics.checkNotNullParameter(chatPath, "<set-?>");
        this.chatPath = chatPath;
    }

    public final User getUserData() {
        return this.userData;
    }

    public final void setUserData(User user) {
        Intrinsics.checkNotNullParameter(user, "<set-?>");
        this.userData = user;
    }

    /**
     * ChatKit reads the author through this method, which returns whatever setUserData last
     * stored, or the placeholder.
     */
    @Override
    public User getUser() {
        return userData;
    }

    /**
     * The interface id is chatId, so each message keeps its own id.
     */
    @Override
    public String getId() {
        return chatId;
    }

    @Override
    public String getText() {
        return value;
    }

    @Override
    public Date getCreatedAt() {
        // A new Date is built on every call, so a caller that mutates the result does not alter
        // the stored timeStamp.
        return new Date(timeStamp);
    }
}
