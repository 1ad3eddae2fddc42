// Stand-in for React Native's bridge, the host program that loads these modules: only what they call.
package com.facebook.react.bridge;

/** Settles the JS promise of one @ReactMethod call; the host implements it. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
