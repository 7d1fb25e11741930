/*
 * Holds one process-wide string-to-integer map, created on the first getCache call; setCache
 * replaces it, and setting null makes the next getCache start with an empty map.
 */
package app.util;

import java.util.HashMap;

public class CacheHolder {
    static HashMap<String,Integer> cache;

    public static HashMap<String,Integer> getCache() {
        if (CacheHolder.cache==null){
            CacheHolder.cache = new HashMap<String,Integer>();
        }
        return cache;
    }

    public static void setCache(HashMap<String,Integer> cache) {
        CacheHolder.cache = cache;
    }
}
