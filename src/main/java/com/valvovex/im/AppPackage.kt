/*
 * Gives the host both native modules, AudioRouteModule and BgTimerModule, built on the one React
 * context it passes in.
 */
package com.valvovex.im

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** 应用注册的 package：宿主通过它创建 AudioRoute 与 BgTimer 两个原生模块。 */
class AppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AudioRouteModule(reactContext), BgTimerModule(reactContext))
}
