package com.valvovex.im

import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Plays React Native's part for the tests: creates the modules through AppPackage, records events. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    val events = mutableListOf<Pair<String, Any?>>()
    val js = object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            synchronized(events) { events += eventName to data }
        }
    }
    private val modules = AppPackage().createNativeModules(context).associateBy { it.name }
    val route = modules.getValue("AudioRoute") as AudioRouteModule
    val timer = modules.getValue("BgTimer") as BgTimerModule
    val audio = app.getSystemService(AudioManager::class.java)!!
    val phone = shadowOf(audio)

    init {
        context.setJSEventEmitter(js)
    }

    /** Connects a device that can carry a call, telling the registered callbacks. */
    fun connect(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
        phone.addAvailableCommunicationDevice(it, false)
        phone.addOutputDevice(it, true)
    }
}

/** Calls a @ReactMethod and returns what its promise settled with: the value, or "rejected: message". */
fun settle(call: (Promise) -> Unit): Any? {
    var result: Any? = "unsettled"
    call(object : Promise {
        override fun resolve(value: Any?) { result = value }
        override fun reject(code: String, message: String?) { result = "rejected: $message" }
    })
    return result
}
