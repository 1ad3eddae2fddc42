// Stand-in for React Native's bridge, the host program that loads these modules: only what they call.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);

    int size();
}
