package unnamed;

/**
 * Turns a cached value into the text that CacheStore keeps, and back.
 */
public class StringSerializer {

    public String serialize(String value) {
        // The stored text is the value unchanged, and null stays null.
        return value;
    }

    public String deserialize(String stored) {
        return stored;
    }
}
