/*
 * Two calls to UserIdentifier.create with the same application context must return the same
 * userId, so the id persists instead of being made anew on each call.
 */
package com.elvovia.ad.internal.idfa;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserIdentifierTest {
    @Test
    public void keepsOneIdAcrossCalls() {
        Context context = RuntimeEnvironment.getApplication();
        String first = UserIdentifier.create(context).userId;
        assertEquals(first, UserIdentifier.create(context).userId);
    }
}
