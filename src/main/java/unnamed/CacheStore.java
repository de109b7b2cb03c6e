package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named key-value cache that outlives the process.
 */
public class CacheStore {
    private final SharedPreferences prefs;

    public CacheStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String get(String key, StringSerializer serializer) {
        String stored = prefs.getString(key, null);
        // The serializer runs only on stored values. A missing key returns null without calling
        // it.
        return stored == null ? null : serializer.deserialize(stored);
    }

    public void put(String key, String value, StringSerializer serializer) {
        // apply writes to disk in the background, but get sees the new value at once.
        prefs.edit().putString(key, serializer.serialize(value)).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
