/*
 * Gives a request a new parser, an empty buffer chain and a ChunkLoader that has the manager as
 * its listener. A readable local cache is marked fully cached at offset 0 with its downloaded
 * size, and the loader is then resumed through a posted ResumeCallback. Otherwise a MovieCacheTask
 * is posted to the movie cache manager's handler to fetch the data. Any failure ends in
 * handleError.
 */
package com.elvovia.ad.internal.movie.partialcache;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.ResultHandler;
import com.elvovia.ad.internal.http.movcache.MovieCacheTask;
import com.elvovia.ad.internal.http.movcache.MovieResourceCacheManager;
import com.elvovia.ad.internal.util.ByteBufferChain;
import com.elvovia.ad.internal.util.Result;

/**
 * Sets up the parser, buffer and loader of a request and starts loading the movie data, from the
 * local cache when it is readable and from the movie cache manager otherwise.
 */
public class PrepareCallback implements ResultHandler {

    public final PartialCacheDataManager manager;

    public PrepareCallback(PartialCacheDataManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Object o) {

        final PartialCacheRequest request = (PartialCacheRequest) o;

        final PartialCacheDataManager manager = this.manager;

        request.parser = new Mp4FormatParser(manager.errorReporter);
        request.buffer = new ByteBufferChain(0);
        request.dataSource =
                new ChunkLoader(
                        manager.cache, manager.loadedAd, manager, manager.movieCacheClient);

        final ChunkLoader loader = (ChunkLoader) request.dataSource;

        Result chunksLoadedResult;
        if (manager.cache.isReadable()) {
            Result<Integer> downloadFileSizeRet = loader.storage.getDownloadedFileSize();
            // A failed size lookup is carried forward as an error result and reported at the end.
            if (!downloadFileSizeRet.success) {
                chunksLoadedResult = Result.ofError(downloadFileSizeRet.error);
            } else {
                int downloadFileSize = downloadFileSizeRet.value;

                // A negative size is treated as an error; the message carries the ad's ccId,
                // offset 0 and the size.
                if (downloadFileSize < 0) {
                    chunksLoadedResult =
                            Result.ofError(
                                    new AdException(
                                            ErrorCode
                                                    .MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                                            String.format(
                                                    "CcId: %s, Requested offset: %d, Downloaded file size: %d",
                                                    loader.loadedAd.ad.ccId, 0, downloadFileSize),
                                            null,
                                            null));
                } else {
                    // The three loader fields are set together under the loader's lock, so code
                    // holding that lock sees the flag, offset and length change as one.
                    synchronized (loader.lock) {
                        loader.fullyCached = true;
                        loader.requestedOffset = 0;
                        loader.downloadedLength = downloadFileSize;
                    }
                    PartialCacheDataManager listener = (PartialCacheDataManager) loader.listener;
                    // Resume is posted rather than called, so it runs from the handler against the
                    // request that is current then.
                    listener.postToHandler(new ResumeCallback(listener));
                    chunksLoadedResult = Result.ofValue(null);
                }
            }
        } else {
            // Remote path: start from offset 0 and hand the loader to a MovieCacheTask on the
            // movie cache manager's handler.
            synchronized (loader.lock) {
                loader.requestedOffset = 0;
            }
            MovieResourceCacheManager clientCopy = loader.movieCacheManager;
            clientCopy.handler.post(new MovieCacheTask(clientCopy, loader.loadedAd, loader));
            chunksLoadedResult = Result.ofValue(null);
        }

        // Only the local path can produce an error here; the remote path always counts as started.
        if (!chunksLoadedResult.success) {
            manager.handleError(request, chunksLoadedResult.error);
        }
    }
}
