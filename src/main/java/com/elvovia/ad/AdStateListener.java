/*
 * Empty type; CacheRepository casts its adStore of this type to AdStore.
 */
package com.elvovia.ad;

public interface AdStateListener {
}
