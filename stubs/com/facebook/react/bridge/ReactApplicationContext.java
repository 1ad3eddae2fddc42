// Stand-in for React Native's bridge, the host program that loads these modules: only what they call.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

/**
 * The app's Android context as the modules see it. The JS side is the event emitter that the host
 * hands in; the instance is active only while one is set.
 */
public class ReactApplicationContext extends ContextWrapper {
    private volatile RCTDeviceEventEmitter jsEvents;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void setJSEventEmitter(RCTDeviceEventEmitter emitter) {
        jsEvents = emitter;
    }

    public boolean hasActiveReactInstance() {
        return jsEvents != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        RCTDeviceEventEmitter js = jsEvents;
        if (js == null) throw new IllegalStateException("no active React instance");
        return jsInterface.cast(js);
    }
}
