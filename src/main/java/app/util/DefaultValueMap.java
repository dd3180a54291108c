/*
 * A HashMap of strings in which each overridden Map method is final and forwards to a named
 * helper, and each helper calls the HashMap version through super. A non-String key or value
 * passed through the Object-typed Map methods returns false or "" without touching the table. It
 * can be filled from another map or from Kotlin pairs.
 */
package app.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

/**
 * A string map whose get methods return an empty string when a key is used
 * that doesn't exist.
 */
public final class DefaultValueMap extends HashMap<String, String> {
    public DefaultValueMap() {
    }

    public boolean hasKey(@NotNull String key) {
        return super.containsKey(key);
    }

    public boolean hasValue(@NotNull String value) {
        return super.containsValue(value);
    }

    @Override
    public final boolean containsKey(Object key) {
        // A key that is not a String is reported as absent without a lookup.
        return key instanceof String ? this.hasKey((String) key) : false;
    }

    @Override
    public final boolean containsValue(Object value) {
        return value instanceof String ? this.hasValue((String) value) : false;
    }

    /**
     * Any String key returns its value, or an empty string when the key is absent or mapped to
     * null. A key that is not a String returns an empty string too.
     */
    @Override
    @NotNull
    public final String get(Object key) {
        return key instanceof String ? this.getOrEmpty((String) key) : "";
    }

    @NotNull
    public String getOrEmpty(@NotNull String key) {
        // super.get returns null both for a missing key and for a key mapped to null, and both
        // cases become "".
        String result = super.get(key);
        if (result == null) {
            result = "";
        }

        return result;
    }

    @Override
    @NotNull
    public final Set<Entry<String, String>> entrySet() {
        // The helpers call super rather than the overridden methods. Calling the overrides instead
        // would recurse forever.
        return this.entries();
    }

    @NotNull
    public Set<Entry<String, String>> entries() {
        return super.entrySet();
    }

    @NotNull
    public Set<String> keys() {
        return super.keySet();
    }

    public int count() {
        return super.size();
    }

    @NotNull
    public Collection<String> valueList() {
        return super.values();
    }

    @Override
    @NotNull
    public final Set<String> keySet() {
        return this.keys();
    }

    public boolean removeEntry(@NotNull String key, @NotNull String value) {
        return super.remove(key, value);
    }

    @Override
    public final boolean remove(Object key, Object value) {
        // Removes only when both key and value are Strings and the stored value matches. Otherwise
        // it returns false and leaves the map unchanged.
        return key instanceof String ? (value instanceof String ? this.removeEntry((String) key, (String) value) : false) : false;
    }

    @Override
    public final int size() {
        return this.count();
    }

    @Override
    @NotNull
    public final Collection<String> values() {
        return this.valueList();
    }

    public DefaultValueMap(@NotNull Map<String, String> original) {
        super(original);
    }

    public DefaultValueMap(@NotNull Pair<String, String>... pairs) {
        super();
        // Pairs are put in order, so a key that appears twice keeps its last value.
        MapsKt.putAll(this, pairs);
    }
}
