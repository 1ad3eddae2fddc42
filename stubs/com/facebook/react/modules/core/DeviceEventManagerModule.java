// Stand-in for React Native's bridge, the host program that loads these modules: only what they call.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {}

    /** The JS side's event emitter: each emit reaches the listeners of that event name. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
