package com.vallalia.tc.core.info.api;

import com.google.common.base.Strings;

/**
 * Kinds of info. An encrypted value is its shown form, then '$', then the Base64 of its AES cipher
 * text, e.g. 138****5678$g8koMU0wVP7bywKD816VWQ==.
 */
public enum KeyType {
    phone(3, 4),
    personal_id(4, 4);

    private final int keepHead;
    private final int keepTail;

    KeyType(int keepHead, int keepTail) {
        this.keepHead = keepHead;
        this.keepTail = keepTail;
    }

    /**
     * True when info has a '$' with text before and after it.
     */
    public boolean encrypted(String info) {
        int index = info.indexOf('$');
        // The '$' must have text on both sides, so "$abc" and "abc$" count as plain. A null info
        // throws NullPointerException.
        return index > 0 && index < info.length() - 1;
    }

    /**
     * The shown form: for an encrypted value the part before '$', for a plain one the value with
     * all but its first and last few characters replaced by '*'.
     */
    public String getShowName(String info) {
        if (encrypted(info)) {
            return info.substring(0, info.indexOf('$'));
        }
        // Too short to keep both ends, so every character is starred. For example, "123" as
        // personal_id gives "***".
        if (info.length() <= keepHead + keepTail) {
            return Strings.repeat("*", info.length());
        }
        // For example, phone 13812345678 keeps 138, stars 11 - 3 - 4 = 4 characters, and keeps
        // 5678, giving 138****5678.
        return info.substring(0, keepHead) + Strings.repeat("*", info.length() - keepHead - keepTail)
                + info.substring(info.length() - keepTail);
    }
}
