/*
 * Pairs a KeyType with one info string for use in sets; equals and hashCode both cover the type
 * and the string, so equal pairs collapse into one entry.
 */
package com.vallalia.tc.core.info.api;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * One piece of info, plain or encrypted, with its type.
 */
public class RawKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private KeyType type;
    private String key;

    public RawKey(KeyType type, String key) {
        this.type = type;
        this.key = key;
    }

    public KeyType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RawKey)) {
            return false;
        }
        RawKey other = (RawKey) o;
        // The type compares by identity as an enum, and Objects.equal lets a null key match
        // another null key.
        return type == other.type && Objects.equal(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, key);
    }
}
