/*
 * Carries one chat record: sender name and username, status, timestamp, text, and a list of
 * location ids rather than a single one. The list and every String field start non-null, and each
 * of their setters rejects null. toString renders the record as labelled lines for logging.
 */
package app.paket.mile.pojo;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

public final class ChatFireBaseData {
    private int status;

    private String fromName="";

    private String fromUsername="";

    /**
     * Starts as an empty mutable list. Callers may read it through getLocations and change it in
     * place.
     */
    private List<String> locations = new ArrayList<>();

    private long timeStamp;

    private String value = "";

    public final List<String> getLocations() {
        return this.locations;
    }

    public final String getFromName() {
        return this.fromName;
    }

    public final String getFromUsername() {
        return this.fromUsername;
    }

    public final long getTimeStamp() {
        return this.timeStamp;
    }

    public final String getValue() {
        return this.value;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int statuses) {
        this.status = statuses;
    }

    public final void setFromName(String fromName) {
        Intrinsics.checkNotNullParameter(fromName, "<set-?>");
        this.fromName = fromName;
    }

    public final void setFromUsername(String fromUserName) {
        Intrinsics.checkNotNullParameter(fromUserName, "<set-?>");
        this.fromUsername = fromUserName;
    }

    public final void setLocations(List<String> locations2) {
        Intrinsics.checkNotNullParameter(locations2, "<set-?>");
        // Stores the caller's list reference without copying it, so later changes to that list
        // show up here.
        this.locations = locations2;
    }

    public final void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public final void setValue(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.value = value;
    }

    @Override
    public String toString() {
        // Each field is placed on its own line behind a common 12-space indent. trimIndent removes
        // that indent along with the blank first and last lines, which leaves six "label : value"
        // lines. The locations list is printed in its List.toString form under the label
        // locationId.
        return StringsKt.trimIndent("\n            fromname : " + this.fromName + "\n            fromuseName : " + this.fromUsername + "\n            locationId : " + this.locations + "\n            status : " + this.status + "\n            timestamp : " + this.timeStamp + "\n            value : " + this.value + "\n        ");
    }
}
