/*
 * Keeps the in-memory index of an ad cache directory and the files behind it: resource handles in
 * a permanent and a pending map, the sound user setting, the media user attribute digest and OMID
 * scripts. initialize must run first. It checks the directory and wipes all but user-setting files
 * when the stored SDK version differs. It then lists the files, deletes duplicates, orphan markers
 * and older settings, loads the newest settings, and publishes everything under lock. Later calls
 * read or create handles under the same lock, while setting saves run on a pool handler and
 * replace the older file only after the new one is saved.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.HashUtils;
import com.elvovia.ad.internal.SoundState;
import com.elvovia.ad.internal.ad.Resource;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.cache.LocalCacheFile;
import com.elvovia.ad.internal.handler.HandlerThreadPool;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributeSet;
import com.elvovia.ad.internal.util.AppUtil;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The cache storage for ad resources. Thread-safe.
 */
public class CacheStorage {
    /**
     * Its fileStore is cast to DirectoryStorage in initialize and createCacheEntry, so it must be
     * one.
     */
    @NonNull public final StoreHolder store;
    /**
     * Only its random source is used here, to make file-name nonces.
     */
    @NonNull public final ResourceKeys keyHelper;
    /**
     * Supplies the Handler for background saves and for each LocalCacheFile; a null handler makes
     * setUserSetting report the failure and skip the save.
     */
    @NonNull public final HandlerThreadPool handlerProvider;
    @NonNull public final AppUtil clock;
    /**
     * Receives failures that are not returned to a caller, such as failed deletes and failed
     * background saves.
     */
    @NonNull public final ErrorReporter errorReporter;

    /**
     * Guards the maps and setting fields below; the save and delete calls in setUserSetting run
     * outside it.
     */
    @NonNull public final Object lock = new Object();
    /**
     * Maps a safe key to the handle of a permanent resource; pendingEntries does the same for
     * non-permanent ones, and the two maps are looked up separately.
     */
    @NonNull public final Map<String, LocalCacheFile> entries = new HashMap<>();
    @NonNull public final Map<String, LocalCacheFile> pendingEntries = new HashMap<>();
    @NonNull public SoundState userSetting = SoundState.DEFAULT;
    /**
     * Bytes of the newest mua- file; while null, isAttributeUnchanged returns false for any
     * non-null digest.
     */
    @Nullable public byte[] attributeDigest = null;
    @Nullable public String userSettingKey = null; // The key to the actual file
    /**
     * Name of the current mua- file, which a newer write replaces and deletes.
     */
    @Nullable public String muaKey = null;
    /**
     * Timestamp parsed from muaKey's name; a write task takes over muaKey only if its own
     * timestamp still equals this value.
     */
    public long muaTimestamp = 0;
    /**
     * OMID script text keyed by file name, omidjs- followed by the Base64 SHA-256 of the script
     * URL.
     */
    @NonNull public final Map<String, String> omidScripts = new HashMap<>();
    /**
     * Wall-clock time when initialize published its results; tasks compare it with a version they
     * captured earlier to tell whether a reload happened since.
     */
    public long lastLoadTime = 0;

    public CacheStorage(@NonNull StoreHolder store, @NonNull ResourceKeys keyHelper,
                        @NonNull HandlerThreadPool handlerProvider,
                        @NonNull AppUtil clock,
                        @NonNull ErrorReporter errorReporter) {
        this.store = store;
        this.keyHelper = keyHelper;
        this.handlerProvider = handlerProvider;
        this.clock = clock;
        this.errorReporter = errorReporter;
    }

    /**
     * Return the cache file handle for the resource.
     *
     * The same handle will be reused for the same resource.
     */
    public @NonNull LocalCacheFile getCacheEntry(@NonNull Resource resource) {
        // getOrCreateCacheEntry needs the lock held, or two callers could both miss and create
        // different handles for one resource.
        synchronized(this.lock) {
            return getOrCreateCacheEntry(resource);
        }
    }

    /**
     *
     * @param mediaUserAttributeSet
     * @return True if the digest of mediaUserAttributeSet equals the one in the storage.
     */
    public boolean isAttributeUnchanged(
            @NonNull MediaUserAttributeSet mediaUserAttributeSet) {
        byte[] mediaUserAttributeSetDigest = mediaUserAttributeSet.getDigest();
        if (mediaUserAttributeSetDigest == null) {
            // No media user attribute to send.
            return true;
        } else {
            synchronized(lock) {
                final byte[] storedDigest = this.attributeDigest;
                // A missing stored digest counts as changed; otherwise the byte contents must
                // match, so two distinct arrays with equal bytes compare equal.
                return storedDigest != null && Arrays.equals(storedDigest, mediaUserAttributeSetDigest);
            }
        }
    }

    @Nullable public String getOmidScript(@NonNull String url) {
        // Builds the same file-name key that initialize stored the scripts under, so a URL maps to
        // its loaded script, or to null if none was loaded.
        final String omidScriptKey = "omidjs-" + HashUtils.sha256Base64(url);
        synchronized (lock) {
            return omidScripts.get(omidScriptKey);
        }
    }

    /**
     * Updates the user setting and saves it to a new file in the IO thread.
     */
    public void setUserSetting(@NonNull final SoundState soundState) {
        synchronized (lock) {
            // The in-memory value changes at once, before the file is written, so readers see the
            // new state even if the save later fails.
            this.userSetting = soundState;
        }
        // A handler is requested on every call, and each posted save runs on its own.
        final Handler handler = this.handlerProvider.createHandler();
        if (handler == null) {
            this.errorReporter.reportMessage("fail to get IO thread handler");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final long currentTime = System.currentTimeMillis();
                // Each save writes a new file named by time, e.g. "us-1000"; the previous file is
                // deleted only after this one is saved, unless a save in the same millisecond
                // gave it the same name.
                final String key = "us-" + currentTime;
                final VoidResult writeResult = store.fileStore.saveData(key,
                        soundState.toString().getBytes());
                if (!writeResult.success) {
                    errorReporter.reportMessage("fail to save user setting with error "
                            + writeResult.error.getDetailedMessage());
                } else {
                    final String oldKey;
                    // The old key is read and the new one set in one locked step; the old file is
                    // deleted after the lock is released.
                    synchronized (lock) {
                        oldKey = userSettingKey;
                        userSettingKey = key;
                    }
                    if (oldKey != null && !oldKey.equals(key)) {
                        removeFile(oldKey);
                    }
                }
            }
        });
    }

    /**
     * Returns the first error it meets; if it fails before the final locked block, the in-memory
     * state stays untouched. sdkVersion is compared as text with the sdk.version file.
     */
    public VoidResult initialize(int sdkVersion) {
        // Make sure the data directory exists and is accessible.
        final DirectoryStorage directoryStore = (DirectoryStorage) this.store.fileStore;
        VoidResult initDirRes;
        try {
            // An existing directory is taken as is; permissions are set only on a freshly created
            // one. Others may read and enter it (MediaPlayer opens cached movies by path), but only
            // the owner may write to it.
            if (directoryStore.directory.exists()) {
                initDirRes = VoidResult.ofSuccess();
            } else if (!directoryStore.directory.mkdirs()) {
                initDirRes = VoidResult.ofError(new AdException(
                        ErrorCode.FIVE_DIRECTORY_INITIALIZE_MKDIRS_FAILED,
                        "Data directory path: " + directoryStore.directory.getAbsolutePath(), null, null));
            } else if (!directoryStore.directory.setReadable(true, false)) {
                initDirRes = VoidResult.ofError(new AdException(
                        ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_READABLE_FAILED,
                        "Data directory path: " + directoryStore.directory.getAbsolutePath(), null, null));
            } else if (!directoryStore.directory.setWritable(true, true)) {
                initDirRes = VoidResult.ofError(new AdException(
                        ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_WRITABLE_FAILED,
                        "Data directory path: " + directoryStore.directory.getAbsolutePath(), null, null));
            } else if (!directoryStore.directory.setExecutable(true, false)) {
                initDirRes = VoidResult.ofError(new AdException(
                        ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_EXECUTABLE_FAILED,
                        "Data directory path: " + directoryStore.directory.getAbsolutePath(), null, null));
            } else {
                initDirRes = VoidResult.ofSuccess();
            }
        } catch (SecurityException e) {
            initDirRes = VoidResult.ofError(new AdException(
                    ErrorCode.FIVE_DIRECTORY_INITIALIZE_SECURITY_EXCEPTION,
                    "Data directory path: " + directoryStore.directory.getAbsolutePath(), e, null));
        }
        if (!initDirRes.success) {
            return initDirRes;
        }

        // True means the cache must be cleared because sdk.version is missing or its text differs,
        // e.g. stored "41" with sdkVersion 42 clears; any I/O error stops initialize instead.
        final Result<Boolean> checkForceClearRes;
        {
            final Result<Boolean> existsResult =
                    this.store.fileStore.fileExists("sdk.version");
            if (!existsResult.success) {
                checkForceClearRes = Result.ofError(existsResult.error);
            } else if (!existsResult.value) {
                checkForceClearRes = Result.ofValue(true);
            } else {
                final Result<LoadedData> loadResult =
                        this.store.fileStore.loadData("sdk.version");
                if (!loadResult.success) {
                    checkForceClearRes = Result.ofError(loadResult.error);
                } else {
                    final String s = loadResult.value.asString();
                    checkForceClearRes = Result.ofValue(!s.equals("" + sdkVersion));
                }
            }
        }
        if (!checkForceClearRes.success) {
            return VoidResult.ofError(checkForceClearRes.error);
        } else if (checkForceClearRes.value) {
            final Result<List<String>> listRes =
                    this.store.fileStore.listFileNames();
            if (!listRes.success) {
                return VoidResult.ofError(listRes.error);
            }
            // Remove everything but the user settings.
            for (final String name : listRes.value) {
                if (ResourceKeys.classify(name) != ResourceKeys.ResourceKind.USER_SETTING) {
                    this.removeFile(name);
                }
            }
            // Written after the clearing pass; if this write fails the error is returned, and a
            // later run finds the version missing or old and clears again.
            final VoidResult writeResult =
                    this.store.fileStore.saveData("sdk.version",
                            ("" + sdkVersion).getBytes());
            if (!writeResult.success) {
                return writeResult;
            }
        }


        // Update the current settings & keys.
        // This finds the latest setting file and load.
        // Note that it would work without locking because this is the initialization stage.
        // However it's best to lock during update, we do it.
        {
            // Listed again because the clearing pass may have deleted files.
            final Result<List<String>> listRes =
                    this.store.fileStore.listFileNames();
            if (!listRes.success) {
                return VoidResult.ofError(listRes.error);
            }
            final Iterator<String> names = listRes.value.iterator();

            // The segment sets keep the first listed file per resource key and delete any later
            // file with the same segment, so a key keeps at most one permanent and one temporary
            // file.
            final Collection<String> cacheSegments = new HashSet<>();
            final Collection<String> tmpCacheSegments = new HashSet<>();
            final Collection<String> validKeys = new ArrayList<>();
            final Collection<String> pendingKeys = new ArrayList<>();
            final Collection<String> successKeys = new ArrayList<>();
            final Collection<String> userSettingKeys = new ArrayList<>();
            final Collection<String> mediaUserAttributeKeys = new ArrayList<>();
            final Collection<String> omidScriptKeys = new ArrayList<>();
            final Collection<String> unknown = new ArrayList<>();
            while (names.hasNext()) {
                final String key = names.next();
                switch (ResourceKeys.classify(key)) {
                    case UNKNOWN:
                        unknown.add(key);
                        break;
                    case PERMANENT_RESOURCE:
                        if (!cacheSegments.contains(ResourceKeys.getSegment(key))) {
                            validKeys.add(key);
                            cacheSegments.add(ResourceKeys.getSegment(key));
                        } else {
                            this.removeFile(key);
                        }
                        break;
                    case TEMPORARY_RESOURCE:
                        if (!tmpCacheSegments.contains(ResourceKeys.getSegment(key))) {
                            pendingKeys.add(key);
                            tmpCacheSegments.add(ResourceKeys.getSegment(key));
                        } else {
                            this.removeFile(key);
                        }
                        break;
                    case SUCCESS:
                        successKeys.add(key);
                        break;
                    case USER_SETTING:
                        userSettingKeys.add(key);
                        break;
                    case MEDIA_USER_ATTRIBUTE_HASH:
                        mediaUserAttributeKeys.add(key);
                        break;
                    case OMID_JS_LIB:
                        omidScriptKeys.add(key);
                        break;
                    default:
                        break;
                }
            }
            // A success marker whose base file was not kept is deleted; e.g. a 20-character marker
            // name gives a 12-character base. Markers of kept files survive and mark their handle
            // ready below.
            for (String s : successKeys) {
                // The success marker key is the cache key followed by an 8-character suffix.
                final String baseKey = s.substring(0, s.length() - 8);
                if (!validKeys.contains(baseKey) && !pendingKeys.contains(baseKey)) {
                    this.removeFile(s);
                }
            }
            for (String s: unknown) {
                this.removeFile(s);
            }

            // Picks the us- file with the largest number after the prefix. A name that fails to
            // parse gets -1, and since nextTime starts at 0 that file is deleted, as is any file
            // older than the best found so far.
            long nextTime = 0;
            String nextKey = null;
            SoundState nextSoundState = SoundState.DEFAULT;
            for (String s : userSettingKeys) {
                long t;
                try {
                    t = s.startsWith("us-") ? Long.parseLong(s.substring("us-".length())) : -1;
                } catch (NumberFormatException e) {
                    t = -1;
                }
                if (t < nextTime) {
                    this.removeFile(s);
                    continue;
                }
                final Result<LoadedData> loadResult =
                        this.store.fileStore.loadData(s);
                // An unreadable setting file is deleted and is not chosen.
                if (!loadResult.success) {
                    this.removeFile(s);
                    continue;
                }

                final String soundEnabledKey = "soundEnabled";

                final String value = loadResult.value.asString();
                SoundSetting soundEnabled = SoundSetting.UNSPECIFIED;
                // The file holds name:value lines and only soundEnabled is read; a missing line or
                // a value that is not a SoundSetting constant leaves UNSPECIFIED. setUserSetting
                // writes soundState.toString(), so that text must follow this format to be read
                // back.
                for (final String line : value.split("\n")) {
                    // A line with a second colon splits into three parts and is skipped.
                    final String[] parts = line.split(":");
                    if (parts.length != 2) {
                        continue;
                    }
                    final String key = parts[0];
                    final String val = parts[1];
                    if (key.equals(soundEnabledKey)) {
                        try {
                            soundEnabled = SoundSetting.valueOf(val);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                nextSoundState = new SoundState(soundEnabled);
                nextTime = t;
                nextKey = s;
            }

            // The same newest-wins choice for mua- files, except that a newer readable file also
            // deletes the one chosen before it, so one file remains.
            long muaTimeStamp = 0;
            String muaKeyToUse = null;
            byte[] muaAttributeDigestToUse = null;
            for (String s : mediaUserAttributeKeys) {
                long t;
                try {
                    t = s.startsWith("mua-") ? Long.parseLong(s.substring("mua-".length())) : -1;
                } catch (NumberFormatException e) {
                    t = -1;
                }
                if (t < muaTimeStamp) {
                    this.removeFile(s);
                    continue;
                }
                final Result<LoadedData> loadResult =
                        this.store.fileStore.loadData(s);
                if (!loadResult.success) {
                    this.removeFile(s);
                    continue;
                }

                if (muaKeyToUse != null) {
                    this.removeFile(muaKeyToUse);
                }
                muaKeyToUse = s;
                muaTimeStamp = t;
                // The raw file bytes are the digest that isAttributeUnchanged compares.
                muaAttributeDigestToUse = loadResult.value.data;
            }

            // Unreadable OMID script files are deleted; the rest are loaded under their file
            // names.
            final Map<String, String> scripts = new HashMap<>();
            for (String s : omidScriptKeys) {
                final Result<LoadedData> loadResult =
                        this.store.fileStore.loadData(s);
                if (!loadResult.success) {
                    this.removeFile(s);
                    continue;
                }
                scripts.put(s, loadResult.value.asString());
            }

            final long loadTimestamp = System.currentTimeMillis();
            // All results are published in one locked step, so a reader sees either the old state
            // or the full new one. A handle is marked ready only when its success marker survived
            // the pruning above.
            synchronized (this.lock) {
                for (String s : validKeys) {
                    final boolean isReady = successKeys.contains(ResourceKeys.toSuccessKey(s));
                    this.entries.put(ResourceKeys.getSegment(s),
                            this.createCacheEntry(s, isReady));
                }
                for (String s : pendingKeys) {
                    final boolean isReady = successKeys.contains(ResourceKeys.toSuccessKey(s));
                    this.pendingEntries.put(ResourceKeys.getSegment(s),
                            this.createCacheEntry(s, isReady));
                }
                this.userSetting = nextSoundState;
                this.userSettingKey = nextKey;
                this.attributeDigest = muaAttributeDigestToUse;
                this.muaKey = muaKeyToUse;
                this.muaTimestamp = muaTimeStamp;
                this.omidScripts.putAll(scripts);
                // Lets tasks created before this load detect that it happened.
                this.lastLoadTime = loadTimestamp;
            }
        }
        return VoidResult.ofSuccess();
    }

    // Always call with lock
    public final @NonNull LocalCacheFile getOrCreateCacheEntry(
            @NonNull Resource resource) {

        // The safe key is both the map key and the middle of the file name.
        final String key = ResourceKeys.toSafeKey(resource);
        final Map<String, LocalCacheFile> entryList = resource.isPermanent ? this.entries :
                this.pendingEntries;
        LocalCacheFile entry = entryList.get(key);
        if (entry == null) {
            // The new entry needs to be created.
            final int nonce = keyHelper.random.nextInt(1073741824);
            final String cacheKeyName;
            {
                final String prefix = resource.isPermanent ? "res5" : "res6";
                final String keyName = ResourceKeys.toSafeKey(resource);
                final String nonceStr = String.format("%08X", nonce);
                final String fileExt;
                {
                    // The extension is group 1 of SUFFIX_PATTERN applied to the URL; with no match
                    // the name has no extension.
                    final Matcher matcher =
                            ResourceKeys.SUFFIX_PATTERN.matcher(resource.url);
                    if (!matcher.find()) {
                        fileExt = "";
                    } else {
                        fileExt = matcher.group(1);
                    }
                }
                final String separator = "=";
                // For example, a permanent resource gives res5=key=0000001A plus the extension,
                // and a pending one uses res6.
                cacheKeyName = prefix + separator + keyName + separator + nonceStr + fileExt;
            }

            // A new handle starts not ready, because no success marker exists for the new name
            // yet.
            entry = createCacheEntry(cacheKeyName, false);
            entryList.put(key, entry);
        }
        return entry;
    }

    /**
     * Pairs the data file with its success-marker file and a handler from the pool; exists sets
     * the handle's ready state.
     */
    public final @NonNull LocalCacheFile createCacheEntry(@NonNull String keyName, boolean exists) {
        final DirectoryStorage store = (DirectoryStorage) this.store.fileStore;
        final FileRecord fileHandle = new FileRecord(store, keyName, store.logger);
        final String readyTokenKeyName = ResourceKeys.toSuccessKey(keyName);
        final FileRecord readyFileHandle = new FileRecord(store, readyTokenKeyName, store.logger);

        final Handler handler = this.handlerProvider.createHandler();
        return new LocalCacheFile(handler, fileHandle, readyFileHandle, exists);
    }

    /**
     * Failures are reported rather than thrown, so callers carry on with their loops after a
     * failed delete.
     */
    public final void removeFile(@NonNull String keyName) {
        final Result<Void> deleteResult =
                this.store.fileStore.deleteFile(keyName);
        if (!deleteResult.success) {
            this.errorReporter.reportMessage(deleteResult.error.getDetailedMessage());
        }
    }
}
