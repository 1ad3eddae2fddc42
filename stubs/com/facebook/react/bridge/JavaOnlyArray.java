// Stand-in for React Native's bridge, the host program that loads these modules: only what they call.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A WritableArray that keeps its values in a list, readable by whoever receives it. */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushString(String value) {
        add(value);
    }
}
