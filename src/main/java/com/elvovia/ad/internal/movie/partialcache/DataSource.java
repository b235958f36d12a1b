package com.elvovia.ad.internal.movie.partialcache;

/** Delivers the movie data of a request; callers use it as a ChunkLoader. */
public interface DataSource {

    /** Receives the delivered data; callers use it as a PartialCacheDataManager. */
    interface Listener {}
}
