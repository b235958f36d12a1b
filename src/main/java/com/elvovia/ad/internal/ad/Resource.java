/*
 * Describes one ad asset by URL, optional local path and pixel size, with value-based equality
 * over all five fields.
 */
package com.elvovia.ad.internal.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Resource {
    @NonNull
    public final String url;
    @Nullable
    public final String localPath;
    public final boolean isPermanent;
    public final int width;
    public final int height;

    public Resource(
            @NonNull String url,
            @Nullable String localPath,
            int width,
            int height) {
        this.url = url;
        this.localPath = localPath;
        // isPermanent is derived, not passed in, so it is true exactly when a local path is given.
        this.isPermanent = localPath != null;
        this.width = width;
        this.height = height;
    }

    public static Resource fromUrl(String url) {
        // Gives a resource with no local path, so isPermanent is false, and with a size of 0 by 0.
        return new Resource(url, null, 0, 0);
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The url is dereferenced here and in equals, so it must be non-null; a null localPath
        // contributes 0.
        result = 31 * result + url.hashCode();
        result = 31 * result + (localPath == null ? 0 : localPath.hashCode());
        result = 31 * result + (isPermanent ? 1 : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Resource)) {
            return false;
        }
        Resource that = (Resource)obj;
        if (!this.url.equals(that.url)) {
            return false;
        }
        // Passes when both local paths are null or both are equal strings; a null path against a
        // non-null one, or two different paths, fails. fromUrl("u") therefore differs from new
        // Resource("u", "/p", 0, 0).
        if (!(this.localPath == null && that.localPath == null) &&
            (this.localPath == null || that.localPath == null || !this.localPath.equals(that.localPath))) {
            return false;
        }
        if (this.isPermanent != that.isPermanent) {
            return false;
        }
        if (this.width != that.width) {
            return false;
        }
        if (this.height != that.height) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The localPath is not printed, so two resources that differ only in their local path
        // print alike.
        return "Resource{" +
                ", url='" + url + '\'' +
                ", isPermanent=" + isPermanent +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
