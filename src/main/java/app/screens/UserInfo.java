/*
 * Holds a user's fixed id and an editable label that starts as the empty string. Equality and hash
 * code use the id alone, so two instances with different labels are equal and count as one key in
 * maps and sets. toString also leaves out the label.
 */
package app.screens;

import kotlin.jvm.internal.Intrinsics;

public final class UserInfo {
    private final String id;
    private String label;

    public UserInfo(String str) {
        Intrinsics.checkNotNullParameter(str, "id");
        this.id = str;
        this.label = "";
    }

    public final String getId() {
        return this.id;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.label = str;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserInfo)) {
            return false;
        }
        UserInfo otherInfo = (UserInfo) other;
        if (!Intrinsics.areEqual(this.id, otherInfo.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "UserInfo(id=" + this.id + ')';
    }
}
