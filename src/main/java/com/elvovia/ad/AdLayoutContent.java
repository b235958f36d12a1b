/*
 * Empty marker type; ContentHolder.setContent casts every instance it receives to CustomLayout.
 */
package com.elvovia.ad;

public interface AdLayoutContent {
}
