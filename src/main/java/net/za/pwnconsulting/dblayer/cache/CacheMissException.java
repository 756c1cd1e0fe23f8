package net.za.pwnconsulting.dblayer.cache;

/**
 * Thrown when the requested data cannot be served from the cache.
 */
public class CacheMissException extends Exception {
    /**
     * Carries only a message; no cause is chained.
     */
    public CacheMissException(String s) {
        super(s);
    }
}
