/*
 * A serializable record of twelve string fields for one history entry: id, action, table, record,
 * field, value, personal, source, rollback, timestamp, user and username. It can be built from all
 * twelve values, from a string map with missing keys becoming "", or empty. Eight fields have
 * setters; id, rollback, user and username are set only by constructors. equals, hashCode and
 * toString cover all twelve fields in constructor order.
 */
package app.util;

import java.io.Serializable;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HistoryItem implements Serializable {
    /**
     * Exposed as getItemId and labelled "id" in toString. It has no setter.
     */
    @NotNull
    private String _itemId;

    // Property Getter Methods
    // Property getter for field 'action'
    @NotNull
    public final String getAction() {
        return _action;
    }

    // Property getter for field 'field'
    @NotNull
    public final String getField() {
        return _field;
    }

    // Property getter for field 'id'
    @NotNull
    public final String getItemId() {
        return _itemId;
    }

    // Property getter for field 'personal'
    @NotNull
    public final String getPersonal() {
        return _personal;
    }

    // Property getter for field 'record'
    @NotNull
    public final String getRecord() {
        return _record;
    }

    // Property getter for field 'rollback'
    @NotNull
    public final String getRollback() {
        return _rollback;
    }

    // Property getter for field 'source'
    @NotNull
    public final String getSource() {
        return _source;
    }

    // Property getter for field 'table'
    @NotNull
    public final String getTable() {
        return _table;
    }

    // Property getter for field 'timestamp'
    @NotNull
    public final String getTimestamp() {
        return _timestamp;
    }

    // Property getter for field 'user'
    @NotNull
    public final String getUser() {
        return _user;
    }

    // Property getter for field 'username'
    @NotNull
    public final String getUsername() {
        return _username;
    }

    // Property getter for field 'value'
    @NotNull
    public final String getValue() {
        return _value;
    }

    public final void setAction(@NotNull String value) {
        this._action = value;
    }

    public final void setField(@NotNull String value) {
        this._field = value;
    }

    public final void setPersonal(@NotNull String value) {
        this._personal = value;
    }

    public final void setRecord(@NotNull String value) {
        this._record = value;
    }

    public final void setSource(@NotNull String value) {
        this._source = value;
    }

    public final void setTable(@NotNull String value) {
        this._table = value;
    }

    public final void setTimestamp(@NotNull String value) {
        this._timestamp = value;
    }

    public final void setValue(@NotNull String value) {
        this._value = value;
    }

    @NotNull
    private String _action;

    @NotNull
    private String _table;

    @NotNull
    private String _record;

    @NotNull
    private String _field;

    @NotNull
    private String _value;

    @NotNull
    private String _personal;

    @NotNull
    private String _source;

    /**
     * Like _user and _username below, this has no setter and changes only through a constructor.
     */
    @NotNull
    private String _rollback;

    @NotNull
    private String _timestamp;

    @NotNull
    private String _user;

    @NotNull
    private String _username;

    /**
     * Stores each argument as given. The parameter order is the order that equals, hashCode and
     * toString follow.
     */
    public HistoryItem(
        @NotNull String id,
        @NotNull String action,
        @NotNull String table,
        @NotNull String record,
        @NotNull String field,
        @NotNull String value,
        @NotNull String personal,
        @NotNull String source,
        @NotNull String rollback,
        @NotNull String timestamp,
        @NotNull String user,
        @NotNull String username
    ) {
        this._itemId = id;
        this._action = action;
        this._table = table;
        this._record = record;
        this._field = field;
        this._value = value;
        this._personal = personal;
        this._source = source;
        this._rollback = rollback;
        this._timestamp = timestamp;
        this._user = user;
        this._username = username;
    }

    /**
     * Bit 2^i blanks the i-th parameter to "". For example, 2049 (1 + 2048) blanks only id and
     * username. 4095 sets all twelve bits, so every field becomes "".
     */
    public HistoryItem(
        String id,
        String action,
        String table,
        String record,
        String field,
        String value,
        String personal,
        String source,
        String rollback,
        String timestamp,
        String user,
        String username,
        int mask,
        DefaultConstructorMarker marker
    ) {
        this(
            (mask & 1) != 0 ? "" : id,
            (mask & 2) != 0 ? "" : action,
            (mask & 4) != 0 ? "" : table,
            (mask & 8) != 0 ? "" : record,
            (mask & 16) != 0 ? "" : field,
            (mask & 32) != 0 ? "" : value,
            (mask & 64) != 0 ? "" : personal,
            (mask & 128) != 0 ? "" : source,
            (mask & 256) != 0 ? "" : rollback,
            (mask & 512) != 0 ? "" : timestamp,
            (mask & 1024) != 0 ? "" : user,
            (mask & 2048) != 0 ? "" : username
        );
    }

    public HistoryItem(@NotNull HashMap<String, String> hashMap) {
        // Every field starts as "" and is then overwritten from the map.
        this((String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, 4095, (DefaultConstructorMarker) null);
        // "ID" is read before "id". A map with both keys, such as {"ID":"3","id":"7"}, gives "3",
        // and a key mapped to null counts as missing.
        String mapValue = hashMap.get("ID");
        if (mapValue == null) {
            mapValue = hashMap.get("id");
            if (mapValue == null) {
                mapValue = "";
            }
        }

        this._itemId = mapValue;
        // The other keys are matched exactly and case-sensitively. A key such as "Action" is not
        // found, so the field stays "".
        mapValue = hashMap.get("action");
        if (mapValue == null) {
            mapValue = "";
        }

        this._action = mapValue;
        mapValue = hashMap.get("table");
        if (mapValue == null) {
            mapValue = "";
        }

        this._table = mapValue;
        mapValue = hashMap.get("record");
        if (mapValue == null) {
            mapValue = "";
        }

        this._record = mapValue;
        mapValue = hashMap.get("field");
        if (mapValue == null) {
            mapValue = "";
        }

        this._field = mapValue;
        mapValue = hashMap.get("value");
        if (mapValue == null) {
            mapValue = "";
        }

        this._value = mapValue;
        mapValue = hashMap.get("personal");
        if (mapValue == null) {
            mapValue = "";
        }

        this._personal = mapValue;
        mapValue = hashMap.get("source");
        if (mapValue == null) {
            mapValue = "";
        }

        this._source = mapValue;
        mapValue = hashMap.get("rollback");
        if (mapValue == null) {
            mapValue = "";
        }

        this._rollback = mapValue;
        mapValue = hashMap.get("timestamp");
        if (mapValue == null) {
            mapValue = "";
        }

        this._timestamp = mapValue;
        mapValue = hashMap.get("user");
        if (mapValue == null) {
            mapValue = "";
        }

        this._user = mapValue;
        mapValue = hashMap.get("username");
        if (mapValue == null) {
            mapValue = "";
        }

        this._username = mapValue;
    }

    public HistoryItem() {
        // Every field is "".
        this((String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, 4095, (DefaultConstructorMarker) null);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof HistoryItem) {
                HistoryItem otherItem = (HistoryItem) other;
                // Each field is compared null-safely, in constructor order, and the check stops at
                // the first mismatch.
                if (Intrinsics.areEqual(this._itemId, otherItem._itemId) && Intrinsics.areEqual(this._action, otherItem._action) && Intrinsics.areEqual(this._table, otherItem._table) && Intrinsics.areEqual(this._record, otherItem._record) && Intrinsics.areEqual(this._field, otherItem._field) && Intrinsics.areEqual(this._value, otherItem._value) && Intrinsics.areEqual(this._personal, otherItem._personal) && Intrinsics.areEqual(this._source, otherItem._source) && Intrinsics.areEqual(this._rollback, otherItem._rollback) && Intrinsics.areEqual(this._timestamp, otherItem._timestamp) && Intrinsics.areEqual(this._user, otherItem._user) && Intrinsics.areEqual(this._username, otherItem._username)) {
                    return true;
                }

                return false;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // The fields are used without null checks. The map and default constructors always supply
        // "" in place of null.
        int result = this._itemId.hashCode();
        result = result * 31 + this._action.hashCode();
        result = result * 31 + this._table.hashCode();
        result = result * 31 + this._record.hashCode();
        result = result * 31 + this._field.hashCode();
        result = result * 31 + this._value.hashCode();
        result = result * 31 + this._personal.hashCode();
        result = result * 31 + this._source.hashCode();
        result = result * 31 + this._rollback.hashCode();
        result = result * 31 + this._timestamp.hashCode();
        result = result * 31 + this._user.hashCode();
        return result * 31 + this._username.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        return "HistoryItem(id=" + this._itemId + ", action=" + this._action + ", table=" + this._table + ", record=" + this._record + ", field=" + this._field + ", value=" + this._value + ", personal=" + this._personal + ", source=" + this._source + ", rollback=" + this._rollback + ", timestamp=" + this._timestamp + ", user=" + this._user + ", username=" + this._username + ')';
    }
}
