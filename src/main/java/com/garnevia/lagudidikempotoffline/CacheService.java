package com.garnevia.lagudidikempotoffline;

/**
 * A service that keeps downloaded copies of the app's remote tracks.
 */
public interface CacheService {
}
