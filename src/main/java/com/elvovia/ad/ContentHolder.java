/*
 * Keeps one ad view inside at most one content layout at a time, moving it when a new layout is
 * set.
 */
package com.elvovia.ad;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;

// 広告Viewとそれを載せるコンテントの束
public class ContentHolder {

    public final Object lock = new Object();

    @NonNull
    public final AbstractAdView view;

    public ContentHolder(@NonNull AbstractAdView view) {
        this.view = view;
    }

    public AdLayoutContent content;

    // lockでcontentの排他制御をする
    public void setContent(@NonNull AdLayoutContent content) {
        synchronized (lock) {
            // Setting the same layout again does nothing, so the view is not removed and re-added.
            if (this.content != content) {
                this.content = content;
                // Android refuses to add a view that still has a parent, so it is detached first.
                ViewUtils.removeFromParent(view);
                CustomLayout viewGroup = (CustomLayout) content;
                viewGroup.addView(view);
                // レイアウトの更新
                CustomLayoutConfig layout = viewGroup.layout;
                // With no layout config, the view is added but crop and child layout are left as
                // they are.
                if (null != layout) {
                    view.setCropConfig(viewGroup.findMovieCropConfig(layout));
                    viewGroup.layoutChildren(view.getPlaybackPosition(), viewGroup.getWidth(), viewGroup.getHeight());
                }
            }
        }
    }
}
