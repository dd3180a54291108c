/*
 * Holds a user's display values under a fixed id. Identity rests on the id alone: equals, hashCode
 * and toString read only id, so changing label, name, role, username or status never changes
 * equality. Every field is non-null, because the constructor and each setter reject null through
 * checkNotNullParameter.
 */
package app.screens;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class UserValues {
    private final String id;
    private String label;
    private String username;
    private String status;
    private String role;
    private String name;

    public UserValues(String id) {
        // A null id throws immediately, so hashCode can call id.hashCode() without a null check.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        // The chained assignment starts all five mutable fields as "", so every getter returns a
        // non-null value before any setter is called.
        this.label = this.name = this.role = this.username = this.status = "";
    }

    public final String getRole() {
        return this.role;
    }


    public final String getName() {
        return this.name;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getUsername() {
        return this.username;
    }

    public final String getStatus() {
        return this.status;
    }

    public final void setRole(String string) {
        // Rejects null; the same check guards every setter.
        Intrinsics.checkNotNullParameter(string, "<set-?>");
        this.role = string;
    }


    public final void setName(String string) {
        Intrinsics.checkNotNullParameter(string, "<set-?>");
        this.name = string;
    }

    public final void setLabel(String string) {
        Intrinsics.checkNotNullParameter(string, "<set-?>");
        this.label = string;
    }

    public final void setUsername(String string) {
        Intrinsics.checkNotNullParameter(string, "<set-?>");
        this.username = string;
    }

    public final void setStatus(String string) {
        Intrinsics.checkNotNullParameter(string, "<set-?>");
        this.status = string;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof UserValues)) {
            return false;
        }
        UserValues userValues = (UserValues) object;
        // Two instances with equal ids are equal even if their names or roles differ.
        if (!Intrinsics.areEqual(this.id, userValues.id)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use only id.
        return this.id.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "UserValues(id=" + this.id + ')';
    }
}
