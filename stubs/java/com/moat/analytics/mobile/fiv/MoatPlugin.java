// Stand-in (tests and example only): a kind of tracker that MoatFactory can create.
package com.moat.analytics.mobile.fiv;

public interface MoatPlugin {
}
