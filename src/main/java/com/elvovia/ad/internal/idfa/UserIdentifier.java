/*
 * Gives the app a persistent random user ID. create reads the ID from the default shared
 * preferences. When the ID is missing, it generates a random UUID string, stores it with apply and
 * wraps it with the context, so later calls get the same value.
 */
package com.elvovia.ad.internal.idfa;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import java.util.UUID;

public class UserIdentifier {
    private static final String KEY = "com.elvovia.ad.user.id";

    @NonNull
    public final Context context;
    @NonNull
    public final String userId;

    @NonNull
    public static UserIdentifier create(@NonNull final Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String userId;
        try {
            userId = sp.getString(KEY, null);
        } catch (final ClassCastException e) {
            userId = null;
        }
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            final SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY, userId);
            editor.apply();
        }
        return new UserIdentifier(context, userId);
    }

    public UserIdentifier(@NonNull final Context context,
                          @NonNull final String userId) {
        this.context = context;
        this.userId = userId;
    }
}
