/*
 * Resumes the ChunkLoader stored as a request's data source. PrepareCallback posts it once a fully
 * cached file is set up, and the constructor keeps nothing.
 */
package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.handler.ResultHandler;

/** Resumes the loader of a request. */
public class ResumeCallback implements ResultHandler {

    public ResumeCallback(PartialCacheDataManager manager) {}

    @Override
    public void onResult(Object o) {
        PartialCacheRequest request = (PartialCacheRequest) o;
        ChunkLoader loader = (ChunkLoader) request.dataSource;

        loader.resume();
    }
}
