package com.elvovia.ad;

/**
 * Implemented by every ad object the host app creates; the listener callbacks hand it back so the
 * host app can tell its ads apart.
 */
public interface FiveAdInterface {
}
