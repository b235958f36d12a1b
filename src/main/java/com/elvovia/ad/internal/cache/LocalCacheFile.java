/*
 * Wraps one cached file: its storage record, its success record, the handler its I/O runs on, a
 * readable flag and a deleted flag. Each operation on the file except getAbsolutePath first checks
 * deleted under lock; size, readability and reader work then run after the lock is released, while
 * a new writer is recorded under it. The cleaner sets deleted and posts the file's deletion.
 * openFileReader works with openFileWriter by posting a sync of the latest writer before handing
 * out a reader on the same name, store and handler.
 */
package com.elvovia.ad.internal.cache;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.storage.DirectoryStorage;
import com.elvovia.ad.internal.storage.FileReader;
import com.elvovia.ad.internal.storage.FileRecord;
import com.elvovia.ad.internal.storage.FileStore;
import com.elvovia.ad.internal.storage.FileSyncTask;
import com.elvovia.ad.internal.storage.FileWriter;
import com.elvovia.ad.internal.storage.LoadedData;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// キャッシュ内のローカルファイル．削除済みかどうかと，開いている writer を管理する．
public class LocalCacheFile {

    @NonNull
    public final Handler handler;
    @NonNull
    public final FileRecord storageFile;
    @NonNull
    public final FileRecord successFile;
    /**
     * Written without the lock by setReadableFlag, but read under the lock by isReadable together
     * with deleted.
     */
    public boolean readable;

    public LocalCacheFile(@NonNull Handler handler, @NonNull FileRecord storageFile,
                   @NonNull FileRecord successFile, boolean readable) {
        this.handler = handler;
        this.storageFile = storageFile;
        this.successFile = successFile;
        this.readable = readable;
        deleted = false;
        listeners = new ArrayList<>();
        loader = null;
        openFileRef = null;
    }

    /**
     * Returns the value it was given, so setReadableFlag(f, false) yields false and leaves
     * f.readable false.
     */
    public static boolean setReadableFlag(LocalCacheFile file, boolean readable) {
        file.readable = readable;
        return readable;
    }

    public final String getFileName() {
        return this.storageFile.name;
    }

    /**
     * Two instances are equal when their storage file names match. The handler, success file and
     * flags are not compared, and hashCode uses the same name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && LocalCacheFile.class == o.getClass() && ((LocalCacheFile)o).getFileName().equals(this.getFileName());
    }

    @Override
    public int hashCode() {
        return this.getFileName().hashCode();
    }

    /**
     * A deleted file reports false even when readable is still true.
     */
    public boolean isReadable() {
        synchronized (lock) {
            return !deleted && readable;
        }
    }

    // このリソースがファイルシステム上で占めているバイト数を返す．（もし存在しなければ 0）
    public Result<Integer> getDownloadedFileSize() {
        // The file may be marked deleted right after this check, since the size query runs outside
        // the lock.
        synchronized (lock) {
            if (deleted) {
                return Result.ofError(new AdException(ErrorCode.LOCAL_CACHE_FILE_GET_DOWNLOADED_FILE_SIZE_BYTE_ALREADY_DELETED));
            }
        }
        FileRecord record = this.storageFile;
        FileStore store = record.store;
        // An error from the existence check is passed on, an existing file returns the store's
        // length result, and a missing file counts as 0 bytes.
        Result<Boolean> existsResult = store.fileExists(record.name);
        if (!existsResult.success) {
            return Result.ofError(existsResult.error);
        } else if (existsResult.value) {
            return store.fileLength(record.name);
        } else {
            return Result.ofValue(0);
        }
    }

    @Nullable
    public String getAbsolutePath() {
        FileRecord record = this.storageFile;
        // The store must be a DirectoryStorage, otherwise the cast throws ClassCastException.
        File file = ((DirectoryStorage) record.store).getFile(record.name);
        Result<String> result;
        try {
            result = Result.ofValue(file.getAbsolutePath());
        } catch (SecurityException e) {
            result = Result.ofError(new AdException(ErrorCode.FIVE_DIRECTORY_GET_ABSOLUTE_PATH_FAILED, e));
        }
        // A SecurityException ends as null here, so callers cannot see which error occurred.
        if (result.success) {
            return result.value;
        } else {
            return null;
        }
    }

    // ファイルのパーミッションを変える．owner 以外の read 権限も同じ値にする．
    public VoidResult setFileReadable(boolean readable) {
        synchronized (lock) {
            if (deleted) {
                return VoidResult.ofError(new AdException(ErrorCode.LOCAL_CACHE_FILE_SET_READABLE_ALREADY_DELETED));
            }
        }
        FileRecord record = this.storageFile;
        DirectoryStorage store = (DirectoryStorage) record.store;
        // Only a failed existence check stops here; a file reported missing still goes on to
        // setReadable.
        Result<Boolean> existsResult = store.fileExists(record.name);
        if (!existsResult.success) {
            return VoidResult.ofError(existsResult.error);
        }
        File file = store.getFile(record.name);
        try {
            // A false return from setReadable becomes FIVE_DIRECTORY_SET_READABLE_FAILED, with the
            // absolute path in the message.
            if (!file.setReadable(readable, false)) {
                return VoidResult.ofError(new AdException(ErrorCode.FIVE_DIRECTORY_SET_READABLE_FAILED,
                        "File path: " + file.getAbsolutePath(), null, null));
            }
            return VoidResult.ofSuccess();
        } catch (SecurityException e) {
            return VoidResult.ofError(new AdException(ErrorCode.FIVE_DIRECTORY_SET_READABLE_SECURITY_EXCEPTION,
                    "File path: " + file.getAbsolutePath(), e, null));
        }
    }

    public Result<FileReader> openFileReader(int priority, @NonNull FileReader.Callback client) {
        final FileWriter openWriter;
        synchronized (lock) {
            if (deleted) {
                return Result.ofError(new AdException(ErrorCode.LOCAL_CACHE_FILE_OPEN_FIVE_FILE_READER_ALREADY_DELETED));
            }
            // The writer is held weakly, so after it is collected get returns null and no sync is
            // posted.
            openWriter = this.openFileRef == null ? null : this.openFileRef.get();
        }
        // post only queues the sync; the reader is returned without waiting for it to run.
        if (openWriter != null) {
            // 開いている writer が残っていれば，その handler に FileSyncTask を投げる．
            openWriter.handler.post(new FileSyncTask(openWriter));
        }
        FileRecord record = this.storageFile;
        return Result.ofValue(new FileReader(priority, record.name, record.store, this.handler, client, record.errorReporter));
    }

    public Result<FileWriter> openFileWriter(int length, @NonNull FileWriter.Listener client) {
        FileRecord record = this.storageFile;
        // The writer is built before the deleted check, so on a deleted file it is created and
        // then dropped with an error.
        FileWriter newFileWriter = new FileWriter(length, record.name, record.store, this.handler, client, record.errorReporter);
        synchronized (lock) {
            if (deleted) {
                return Result.ofError(new AdException(ErrorCode.LOCAL_CACHE_FILE_OPEN_FIVE_FILE_WRITER_ALREADY_DELETED));
            }
            // Only the newest writer is tracked; opening another replaces the reference to the
            // earlier one.
            this.openFileRef = new WeakReference<>(newFileWriter);
            return Result.ofValue(newFileWriter);
        }
    }

    public interface ReadCallback {
        void onLoaded(@NonNull LoadedData data);
        void onError(@NonNull AdException e);
    }

    public interface WriteCallback {
        void onComplete();
        void onError(@NonNull AdException e);
    }

    /**
     * Guards deleted and openFileRef here and in the cleaner; the cleaner takes it while already
     * holding the storage lock.
     */
    @NonNull
    public final Object lock = new Object();
    // キャッシュから削除されていたら true．
    public boolean deleted;
    @NonNull
    public List<ReadCallback> listeners;
    @Nullable
    public BitmapHolder loader;
    @Nullable
    public WeakReference<FileWriter> openFileRef;
}
