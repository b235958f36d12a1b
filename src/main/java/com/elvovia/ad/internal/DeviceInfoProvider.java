/*
 * Reads device state through the stored Context: the advertising ID with its limit-tracking flag,
 * screen size, media volume ratio, orientation, density, dp conversion and the Google Play
 * services version. Each getter queries the system again rather than caching. The advertising ID
 * must be fetched off the main thread. When it cannot be read, the result falls back to a null ID
 * with tracking limited.
 */
package com.elvovia.ad.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.elvovia.ad.internal.idfa.UserIdentifier;
import com.elvovia.ad.internal.util.Result;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceInfoProvider {

    public static final String TAG = DeviceInfoProvider.class.toString();

    public final Context context;
    public final UserIdentifier advertisingIdHolder;

    public DeviceInfoProvider(Context context) {
        this.context = context;
        this.advertisingIdHolder = UserIdentifier.create(context);
    }

    public AdvertisingIdResult getAdvertisingId() {
        UserIdentifier holder = this.advertisingIdHolder;
        // getAdvertisingIdInfo blocks, so this method refuses the main thread and throws
        // RuntimeException there.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // 最大 3 回まで取得を試みる
            for (int attempt = 1; attempt <= 3; attempt++) {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(holder.context);
                    if (info != null) {
                        String id = info.getId();
                        boolean limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                        return new AdvertisingIdResult(holder.userId, id, limitAdTrackingEnabled);
                    }
                } catch (Exception e) {
                    break;
                }
            }
            // Fallback after three null results or an exception: the user id is kept, the
            // advertising ID is null and limit-ad-tracking is reported as true.
            return new AdvertisingIdResult(holder.userId, null, true);
        }
        throw new RuntimeException("UI Thread cannot run this method");
    }

    public int getScreenWidth() {
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // From API 17, getRealSize gives the full display including system bars. Older devices use
        // getSize, which can be smaller.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size.x;
    }

    public int getScreenHeight() {
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size.y;
    }

    public double getVolumeRatio() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // An Activity's own volume control stream replaces the music stream. If that stream is
        // rejected with IllegalArgumentException, the music-stream values stay.
        if (this.context instanceof Activity) {
            try {
                int activityVolumeStream = ((Activity)this.context).getWindow().getVolumeControlStream();
                currentVolume = audioManager.getStreamVolume(activityVolumeStream);
                maxVolume = audioManager.getStreamMaxVolume(activityVolumeStream);
            } catch (IllegalArgumentException e) {
                // fall back to the default volume retrieval.
            }
        }
        // A volume of 7 out of 15 gives about 0.467. A max of zero yields NaN or Infinity under
        // double division rather than an exception.
        return (double)currentVolume / (double)maxVolume;
    }

    /**
     * Returns null for undefined and for any value other than portrait or landscape.
     */
    @Nullable
    public Orientation getOrientation() {
        Configuration config = this.context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Orientation.PORTRAIT;
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Orientation.LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_UNDEFINED) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Scale factor relative to 160 dpi, for example 2.0 on a 320 dpi screen.
     */
    public float getDensity() {
        WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    public int dpToPx(int dp) {
        // Multiplies dp by density and truncates: 33 dp at density 1.5 gives 49.5, which the cast
        // turns into 49.
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                this.context.getResources().getDisplayMetrics());
    }

    public Result<Integer> getPlayServicesVersion() {
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            int version;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode carries versionCodeMajor in its upper 32 bits. The mask keeps
                // only the lower 32 bits, the same value versionCode gives.
                version = (int)(info.getLongVersionCode() & 0xFFFFFFFFL);
            } else {
                version = info.versionCode;
            }
            return Result.ofValue(version);
        } catch (Exception e) {
            return Result.ofError(new AdException(ErrorCode.INITIALIZATION_ERROR_FAIL_TO_FETCH_PLAY_SERVICE_VERSION, "Unknown error occurred when fetching Google Play Services version.", e, null));
        }
    }
}
