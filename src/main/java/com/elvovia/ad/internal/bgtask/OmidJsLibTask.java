/*
 * Downloads a script from a URL and keeps it in the shared CacheStorage. A failed request or a
 * response without text returns false, so Worker retries it. A successful download stores the
 * script in memory under the storage lock and then posts the persistence work to a storage
 * handler.
 */
package com.elvovia.ad.internal.bgtask;

import android.util.Log;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.HashUtils;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.http.HttpSender;
import com.elvovia.ad.internal.storage.CacheStorage;
import com.elvovia.ad.internal.storage.DeleteEntriesTask;
import com.elvovia.ad.internal.util.Result;

public class OmidJsLibTask extends BackgroundTask {
    @NonNull
    public final String url;
    @NonNull
    public final HttpSender httpClient;
    @NonNull
    public final CacheStorage storage;
    @NonNull
    public final ErrorReporter logger;

    public OmidJsLibTask(@NonNull final String url, @NonNull final HttpSender httpClient, @NonNull final CacheStorage storage, @NonNull final ErrorReporter logger) {
        super(RequestType.OmidJsLibRequest);
        this.url = url;
        this.httpClient = httpClient;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    public boolean execute() throws Exception {
        final Result<HttpResponse> result = this.httpClient.get(this.url);
        if (!result.success) {
            logger.d("omid js lib download failed with error " + result.error.getDetailedMessage());
            return false;
        }
        final String js = result.value.getText();
        if (js == null) {
            logger.reportMessage(String.format("DetailedErrorCode: %s, information: %s, exception: %s, cause: %s", ErrorCode.OMID_JS_LIB_DOWNLOAD_FAILED.name(), "null", Log.getStackTraceString(null), "null"));
            return false;
        }

        // 取得したスクリプトをメモリにキャッシュし、保存処理をストレージのスレッドに依頼します。
        // Keyed by a hash of the URL, so each URL has one cache entry.
        final String key = "omidjs-" + HashUtils.sha256Base64(this.url);
        // The time is read once, before taking the lock, so lastLoadTime and the posted task get
        // the same value.
        final long now = storage.clock.currentTimeMillis();
        synchronized (storage.lock) {
            // If this key is already cached, the existing script is kept, no storage task is
            // posted, and the download still counts as a success.
            if (storage.omidScripts.containsKey(key)) {
                return true;
            }
            storage.omidScripts.put(key, js);
            storage.lastLoadTime = now;
        }
        // The storage task is posted after the lock is released, and only for a newly added
        // script.
        storage.handlerProvider.createHandler().post(new DeleteEntriesTask(storage, key, js, now));
        return true;
    }
}
