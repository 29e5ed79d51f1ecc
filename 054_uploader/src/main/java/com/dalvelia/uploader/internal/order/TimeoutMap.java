/*
 * A String-keyed map that stamps each entry with the time it was put and drops entries older than
 * timeout milliseconds. Expiry is lazy: only remove sweeps the map, so put alone never evicts
 * anything.
 */
package com.dalvelia.uploader.internal.order;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimeoutMap<T> {

	public static class TimedEntry<T> {

        /**
         * The stamp is fixed when the entry is built, so putting a key again restarts its age.
         */
        private final long timeStamp = System.currentTimeMillis();
        private final T value;

        public TimedEntry(T in) {
            value = in;
        }

        public T get() {
            return value;
        }

        public long getStamp() {
            return timeStamp;
        }
    }
	
	protected Map<String, TimedEntry<T>> map = new HashMap<String, TimedEntry<T>>();
	protected final long timeout;

    public TimeoutMap(long timeout) {
        this.timeout = timeout;
    }

    public void put(String key, T val) {
        map.put(key, new TimedEntry<T>(val));
    }

    /**
     * Takes the entry before sweeping, so a stale entry that no earlier call removed is still
     * returned: with timeout 1000, a put at 0 and a remove at 5000 returns the value. Missing keys
     * give null.
     */
    public T remove(String key) {
        TimedEntry<T> entry = map.remove(key);
        T ret = entry != null ? entry.get() : null;
        checkTimeouts();
        return ret;
    }

    protected void checkTimeouts() {
        if (map.isEmpty()) {
            return;
        }
        // An entry goes when its stamp is strictly below now minus timeout; one exactly timeout
        // old stays.
        long limit = System.currentTimeMillis() - timeout;
        Iterator<Map.Entry<String, TimedEntry<T>>> itr = map.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, TimedEntry<T>> entry = itr.next();
            if (entry.getValue().getStamp() < limit) {
                itr.remove();
            }
        }
    }
}
