/*
 * Declares the operations on named files, each answering with a Result or VoidResult that carries
 * either the value or an AdException.
 */
package com.elvovia.ad.internal.storage;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.List;

/**
 * A flat store of named files.
 */
public interface FileStore {
    @NonNull Result<List<String>> listFileNames();

    @NonNull Result<Boolean> fileExists(String fileName);

    /**
     * Lengths are Integer, so file sizes here stay within the int range.
     */
    @NonNull Result<Integer> fileLength(String fileName);

    @NonNull VoidResult deleteFile(@NonNull String fileName);

    @NonNull Result<LoadedData> loadData(@NonNull String fileName);

    @NonNull VoidResult saveData(@NonNull String fileName, @NonNull byte[] data);
}
