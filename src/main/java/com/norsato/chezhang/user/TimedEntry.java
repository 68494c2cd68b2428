/*
 * Holds a string key and value with a Date; the fields are final and set only here.
 */
package com.norsato.chezhang.user;

import java.util.Date;

public final class TimedEntry {
    public final String key;
    public final String value;
    public final Date time;

    public TimedEntry(String key, String value, Date time) {
        this.key = key;
        this.value = value;
        this.time = time;
    }
}
