/*
 * Persists the ad cache as files in one directory: each ad's JSON with a _SUCCESS marker, plus one
 * "adstate" file for the rest of the snapshot. saveAd, removeAd and saveState write, and load
 * reads everything back into a CacheSnapshot at startup, deleting ad files it cannot trust. Every
 * write goes through write, which fills a .tmp file, syncs it and renames it over the target.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdBundle;
import com.elvovia.ad.internal.AdListResponse;
import com.elvovia.ad.internal.AdListParser;
import com.elvovia.ad.internal.Encodings;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdScore;
import com.elvovia.ad.internal.ad.CcId;
import com.elvovia.ad.internal.cache.CacheSnapshot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cached ads on disk, so that a restart finds them again. Each ad is the JSON the server
 * sent, in "adcfg-<ccId>", complete once "adcfg-<ccId>_SUCCESS" exists. The rest of the state (media
 * config, scores per slot, next playable times) is in "adstate", in the ad list format.
 */
public class AdStore implements AdStateListener {
    @NonNull
    public final File directory;

    public AdStore(@NonNull File directory) {
        this.directory = directory;
        // The mkdirs result is ignored: an existing directory is fine, and a directory that cannot
        // be made shows up later as writes that throw IOException.
        directory.mkdirs();
    }

    // 広告を保存する
    public void saveAd(@NonNull Ad ad, @NonNull String json) throws IOException {
        File file = new File(directory, "adcfg-" + ad.ccId.toKeyString());
        // The marker is written only after the ad file's rename succeeded; if this write throws,
        // no marker exists and load deletes the ad file at the next start.
        write(file, json);
        write(new File(file.getPath() + "_SUCCESS"), "");
    }

    // 広告を削除する (marker first, so a half-deleted ad is never loaded)
    public void removeAd(@NonNull Ad ad) {
        File file = new File(directory, "adcfg-" + ad.ccId.toKeyString());
        new File(file.getPath() + "_SUCCESS").delete();
        file.delete();
    }

    /**
     * Writes the state's media config, scores and next playable times; the ads are in their own files.
     */
    public void saveState(@NonNull CacheSnapshot snapshot) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        if (snapshot.mediaConfig != null) {
            // The media config is stored as its own JSON string, re-parsed into an object, so load
            // reads back what the server sent.
            root.put("mediaConfig", new JSONObject(snapshot.mediaConfig.jsonString));
        }
        // Without scores the file simply has no "adsByTag" key.
        if (snapshot.bundle.scoresBySlot != null) {
            JSONObject byTag = new JSONObject();
            for (Map.Entry<String, List<AdScore>> e : snapshot.bundle.scoresBySlot.entrySet()) {
                JSONArray scores = new JSONArray();
                for (AdScore s : e.getValue()) {
                    scores.put(new JSONObject().put("ccId", AdListParser.toJson(s.ccId)).put("score", s.score));
                }
                byTag.put(e.getKey(), scores);
            }
            root.put("adsByTag", byTag);
        }
        JSONArray times = new JSONArray();
        // Each next playable time is written as an ad group entry in the ad list format, so
        // AdListParser.nextPlayableTimes reads it back from the parsed state.
        for (Map.Entry<CcId, Long> e : snapshot.bundle.nextPlayableTimes.entrySet()) {
            times.put(new JSONObject().put("operationType", 1).put("ccId", AdListParser.toJson(e.getKey()))
                    .put("nextPlayableTimestampMs", e.getValue()));
        }
        root.put("adGroups", times);
        // load reads this with optLong, so a file without the key gives 0.
        root.put("updatedAtMillis", snapshot.updatedAtMillis);
        write(new File(directory, "adstate"), root.toString());
    }

    /**
     * Reads back what was saved. Ads without their marker, or that no longer parse, are deleted.
     */
    @NonNull
    public CacheSnapshot load() {
        List<Ad> ads = new ArrayList<>();
        // listFiles returns null when the directory cannot be listed, which leaves the ad list
        // empty.
        File[] files = directory.listFiles(new ConfigFileFilter(this));
        if (files != null) {
            // Sorting by path makes ads load in the same order at every start.
            Arrays.sort(files);
            for (File file : files) {
                File marker = new File(file.getPath() + "_SUCCESS");
                try {
                    // Only a file with its marker is parsed; a missing marker, a read error or
                    // JSON that fails to parse all fall through to the deletes below, so a bad ad
                    // is dropped for good instead of failing at every start.
                    if (marker.exists()) {
                        ads.add(AdListParser.parseAd(new JSONObject(read(file))));
                        continue;
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    RemoteLogger.logThrowable(e);
                }
                // Both deletes ignore their result, so deleting a marker that does not exist does
                // no harm.
                marker.delete();
                file.delete();
            }
        }
        // Defaults for a missing or unreadable state file: no next playable times, no scores, no
        // media config and an update time of 0.
        Map<CcId, Long> times = new HashMap<>();
        AdListResponse state = null;
        long updatedAt = 0;
        try {
            File stateFile = new File(directory, "adstate");
            if (stateFile.exists()) {
                JSONObject root = new JSONObject(read(stateFile));
                state = AdListParser.parseAdList(root);
                updatedAt = root.optLong("updatedAtMillis");
                times = AdListParser.nextPlayableTimes(state);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            RemoteLogger.logThrowable(e);
        }
        // The scores and media config come from the parsed state when there is one, otherwise both
        // are null.
        return new CacheSnapshot(new AdBundle(ads, times, new HashMap<String, String>(),
                state != null ? state.adsByTag : null), state != null ? state.mediaConfig : null, updatedAt);
    }

    // 一時ファイルに書いてから置き換える
    private void write(File file, String text) throws IOException {
        // The temporary file sits in the same directory as the target, so renameTo stays on one
        // file system.
        File tmp = new File(directory, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(Encodings.UTF8));
            // Syncing before the rename means a crash leaves either the old file or the complete
            // new one.
            out.getFD().sync();
        }
        // A failed rename leaves the .tmp file and the old target in place; the next write of the
        // same name truncates that .tmp.
        if (!tmp.renameTo(file)) {
            throw new IOException("rename failed: " + file);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), Encodings.UTF8);
    }
}
