package norbebex.util.osm;

import java.util.HashMap;

/**
 * Maps one element's tags to an integer class chosen by the implementation.
 */
public interface OsmTagClass {
    /**
     * Classify {@code tags}.
     * @param tags
     * @return an int denoting the class
     */
    int getTagClass(HashMap<String, String> tags);
}
