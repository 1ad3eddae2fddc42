// Stand-in for React Native's bridge, the host program that loads these modules: only what they call.
package com.facebook.react.bridge;

/** A module that JS reaches under its name; the host tears it down through invalidate. */
public interface NativeModule {
    String getName();

    void invalidate();
}
