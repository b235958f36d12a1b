/*
 * Empty marker types; the data manager keeps its owner as a PartialCacheOwner and casts it to
 * PartialCacheMoviePlayer.
 */
package com.elvovia.ad.internal.movie.partialcache;

public interface PartialCacheHost {

    interface PartialCacheOwner {}
}
