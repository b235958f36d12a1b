/*
 * Snapshot of device and app details: OS release, model, manufacturer, SIM carrier name, package
 * name and app version name. fromContext fills it from Build and the Context. When a lookup fails
 * it keeps a default value instead of throwing.
 */
package com.elvovia.ad.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

public class DeviceInfo {
    public final String osVersion;
    public final String model;
    public final String manufacturer;
    public final String carrierName;
    public final String packageName;
    public final String appVersion;

    public DeviceInfo(String osVersion, String model, String manufacturer, String carrierName, String packageName, String appVersion) {
        this.osVersion = osVersion;
        this.model = model;
        this.manufacturer = manufacturer;
        this.carrierName = carrierName;
        this.packageName = packageName;
        this.appVersion = appVersion;
    }

    @NonNull
    public static DeviceInfo fromContext(@NonNull Context context) {
        // These defaults stay in place when a lookup fails.
        String packageName = "";
        String versionName = "0";
        String carrierName = "";
        try {
            packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
                // nop
            }
            // The carrier name is read only when READ_PHONE_STATE is granted; without that
            // permission the default stays.
            if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    carrierName = manager.getSimOperatorName();
                }
            }
        } catch (Exception ignored) {
            // nop
        }
        // The Build fields are read outside the try block and need no permission.
        return new DeviceInfo(Build.VERSION.RELEASE, Build.MODEL, Build.MANUFACTURER, carrierName, packageName, versionName);
    }
}
