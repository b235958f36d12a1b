package com.elvovia.ad.internal.storage;

import android.util.Log;

import androidx.annotation.NonNull;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * `DirectoryStorage` is a `FileStore` implementation backed by a "com.elvovia" directory
 * inside some `parent` directory.
 * This class does not hide the fact that it is backed by files:
 * operations such as `listFileNames` and `fileLength` make sense under that assumption.
 */
public class DirectoryStorage implements FileStore {
    /**
     * Always parent/com.elvovia. The constructor does not create it, and saveData needs it to
     * exist, because createTempFile throws IOException for a missing directory.
     */
    @NonNull public final File directory;
    @NonNull public final ErrorReporter logger;

    /**
     * Initialize an object of this class.
     *
     * params:
     *   parent - parent directory in which files are to be stored
     *   logger - ErrorReporter instance
     */
    public DirectoryStorage(@NonNull File parent, @NonNull ErrorReporter logger) {
        // No file system access happens here.
        this.directory = new File(parent, "com.elvovia");
        this.logger = logger;
    }

    /**
     * Enumerate names of the files stored in this `DirectoryStorage`.
     * Might return empty list or `FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION`.
     * The file name list does not follow a specific order (time, etc.)
     */
    @NonNull @Override public Result<List<String>> listFileNames() {
        final File[] filesInDirectory;
        try {
            // Lists subdirectories as well as files, and keeps only their names.
            filesInDirectory = directory.listFiles();
        } catch (SecurityException securityException) {
            return Result.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION,
                            "Data directory path: " + directory.getAbsolutePath(),
                            securityException,
                            null));
        }
        // A missing directory gives the same empty list as an empty one, so callers cannot tell
        // the two apart.
        if (filesInDirectory == null) {
            // The directory is missing or could not be read.
            return Result.ofValue(new ArrayList<String>());
        }
        final List<String> fileList = new ArrayList<>();
        for (final File file : filesInDirectory) {
            fileList.add(file.getName());
        }
        return Result.ofValue(fileList);
    }

    /**
     * Test whether the given file exists in this `DirectoryStorage`.
     * Might return `FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION`.
     */
    @NonNull @Override public Result<Boolean> fileExists(String fileName) {
        final File file = getFile(fileName);
        try {
            return Result.ofValue(file.exists());
        } catch (SecurityException securityException) {
            return Result.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            securityException,
                            null));
        }
    }

    /**
     * Return the byte length of the given file in this `DirectoryStorage`.
     * Might return `FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION`.
     */
    @NonNull @Override public Result<Integer> fileLength(String fileName) {
        final File file = getFile(fileName);
        try {
            // File.length returns 0 for a missing file instead of failing. A missing file is
            // therefore not reported here; loadData then fails on open with
            // FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION.
            return Result.ofValue((int) file.length());
        } catch (SecurityException securityException) {
            return Result.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            securityException,
                            null));
        }
    }

    /**
     * Delete given `fileName` from this `DirectoryStorage` if file exists.
     * Might return `FIVE_DIRECTORY_FILE_DELETE_FAILED`,
     * `FIVE_DIRECTORY_FILE_DELETE_EXCEPTION`, or other errors from `fileExists` method.
     */
    @NonNull @Override public VoidResult deleteFile(@NonNull String fileName) {
        final Result<Boolean> fileExistsResult = fileExists(fileName);
        if (!fileExistsResult.success) {
            return VoidResult.ofError(fileExistsResult.error);
        }
        // Deleting a missing file succeeds, so deleting the same name twice succeeds both times.
        if (!fileExistsResult.value) {
            // File not found, consider file deletion successful
            return VoidResult.ofSuccess();
        }

        final File file = getFile(fileName);
        try {
            // File.delete reports failure by returning false, not by throwing.
            if (!file.delete()) {
                return VoidResult.ofError(
                        new AdException(
                                ErrorCode.FIVE_DIRECTORY_FILE_DELETE_FAILED,
                                "File path: " + file.getAbsolutePath(),
                                null,
                                null));
            }
        } catch (SecurityException securityException) {
            return VoidResult.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_FILE_DELETE_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            securityException,
                            null));
        }
        return VoidResult.ofSuccess();
    }

    /**
     * Load `fileName` in `DirectoryStorage` as `byte[]` if file exists.
     * Might return following errors:
     *  - `LoadedData(value)` for successful loading
     *  - `FIVE_DIRECTORY_LOAD_DATA_UNEXPECTED_EOF`
     *  - `FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY`
     *  - `FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION`
     *  - `FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION`
     *  - `FIVE_DIRECTORY_LOAD_DATA_INPUT_STREAM_READ_EXCEED_THRESHOLD`
     *  - Other errors from `fileLength` method
     */
    @NonNull @Override public Result<LoadedData> loadData(@NonNull String fileName) {
        final Result<Integer> lengthResult = fileLength(fileName);
        if (!lengthResult.success) {
            return Result.ofError(lengthResult.error);
        }
        // The length is read once. If the file grows afterwards, only the first fileLength bytes
        // are read; if it shrinks, the reads hit EOF and return UNEXPECTED_EOF. A zero length
        // skips the loop and returns empty data, though the file still has to open.
        final int fileLength = lengthResult.value;
        final File file = getFile(fileName);
        BufferedInputStream input = null;
        try {
            // The buffer is sized by the length read once above
            byte[] data = new byte[fileLength];
            input = new BufferedInputStream(new FileInputStream(file));
            int totalRead = 0;
            int tryCount = 0;
            // Each read may return fewer bytes than requested, and the loop is capped at 16 reads.
            // If every read returned 1000 bytes, a 16000-byte file would load, but a 16001-byte
            // file would fail with EXCEED_THRESHOLD.
            while (totalRead < fileLength && tryCount < 16) {
                final int numRead;
                numRead = input.read(data, totalRead, fileLength - totalRead);
                if (numRead < 0) {
                    // unexpected EOF
                    return Result.ofError(
                            new AdException(ErrorCode.FIVE_DIRECTORY_LOAD_DATA_UNEXPECTED_EOF));
                }
                totalRead += numRead;
                tryCount ++;
            }
            if (totalRead < fileLength) {
                return Result.ofError(
                        new AdException(
                                ErrorCode
                                        .FIVE_DIRECTORY_LOAD_DATA_INPUT_STREAM_READ_EXCEED_THRESHOLD));
            }
            return Result.ofValue(new LoadedData(data, fileLength));
        } catch (OutOfMemoryError oomError) {
            return Result.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY,
                            "File path: " + file.getAbsolutePath(),
                            oomError,
                            null));
        } catch (SecurityException securityException) {
            return Result.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            securityException,
                            null));
        } catch (IOException ioError) {
            return Result.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            ioError,
                            null));
        } finally {
            // A failure on close is swallowed; the result decided above is returned unchanged.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }
        }
    }

    /**
     * Write given `fileName` to `DirectoryStorage`.
     * Might return following errors:
     *  - success for successful saving
     *  - `FIVE_DIRECTORY_SAVE_DATA_SECURITY_EXCEPTION`
     *  - `FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION`
     *  - `FIVE_DIRECTORY_SAVE_DATA_RENAME_FAILED`
     *  - `FIVE_DIRECTORY_SAVE_DATA_SET_READABLE_FAILED`
     */
    @NonNull @Override public VoidResult saveData(@NonNull String fileName, @NonNull byte[] data) {
        final File file = getFile(fileName);
        FileOutputStream output = null;
        File tempFile = null;
        try {
            // Data is written to a temporary file first and then renamed to the target.
            tempFile = File.createTempFile("tmp", null, directory);
            output = new FileOutputStream(tempFile);
            output.write(data);
            output.flush();
            output.getFD().sync();

            // renameTo reports failure by returning false, not by throwing.
            if (!tempFile.renameTo(file)) {
                return VoidResult.ofError(
                        new AdException(
                                ErrorCode.FIVE_DIRECTORY_SAVE_DATA_RENAME_FAILED,
                                "File path: " + file.getAbsolutePath()));
            }

            // Only the failure is reported here; the renamed file is kept.
            if (!file.setReadable(true, false)) {
                // ownerOnly=false asks for the file to be readable by all users, not only its
                // owner.
                return VoidResult.ofError(
                        new AdException(
                                ErrorCode.FIVE_DIRECTORY_SAVE_DATA_SET_READABLE_FAILED,
                                "File path: "
                                        + file.getAbsolutePath(),
                                null,
                                null));
            }

            return VoidResult.ofSuccess();
        } catch (SecurityException securityException) {
            return VoidResult.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_SAVE_DATA_SECURITY_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            securityException,
                            null));
        } catch (IOException ioError) {
            return VoidResult.ofError(
                    new AdException(
                            ErrorCode.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION,
                            "File path: " + file.getAbsolutePath(),
                            ioError,
                            null));
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.getStackTraceString(e);
                }
            }
            // A temporary file left by a failed write or rename is deleted; after a rename it is gone.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Only resolves fileName against the directory. It neither checks the name nor touches the
     * file system.
     */
    @NonNull public final File getFile(@NonNull String fileName) {
        return new File(directory, fileName);
    }
}
