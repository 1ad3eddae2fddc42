/*
 * Calls both modules as JS would and prints each result, with Robolectric shadows acting for the
 * audio service, the media player and the clock. Route calls run against four connected devices.
 * Call tones are checked through MediaPlayers caught as they are created. Timers fire as the
 * shadow clock advances and the timer's own looper drains. Invalidation comes last: after it, a
 * device removal should print nothing and the timer thread should end.
 */
package com.valvovex.im

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator

/**
 * Does React Native's part, and no more: hands the context a JS side that prints each event,
 * creates both modules through AppPackage, and calls them as JS would, printing each result.
 * Robolectric plays the phone. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Each promise prints what it settled with after the call text it was made for, so the output
     * pairs every call with its result.
     */
    private fun js(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("$call -> $value")
        override fun reject(code: String, message: String?) = println("$call -> rejected $code: $message")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val context = ReactApplicationContext(app)
        // This is set before the modules exist. While an emitter is set, the context reports an
        // active instance, so module events reach this printer.
        context.setJSEventEmitter(object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) = println("  event $eventName $data")
        })
        val modules = AppPackage().createNativeModules(context).associateBy { it.name }
        val route = modules.getValue("AudioRoute") as AudioRouteModule
        val timer = modules.getValue("BgTimer") as BgTimerModule
        val audio = app.getSystemService(AudioManager::class.java)!!
        val phone = shadowOf(audio)
        val mainLooper = shadowOf(Looper.getMainLooper())

        println("AudioRoute: addListener(AudioRouteChanged)")
        route.addListener("AudioRouteChanged")
        // Runs whatever the registration posted to the main looper, such as its report of
        // connected devices.
        mainLooper.idle()
        val devices = listOf(
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
        ).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        for (device in devices) {
            println("phone: connect device type ${device.type}")
            // The first call lets the device be chosen for calls. The second adds it as an output
            // and, with true, tells the registered callbacks.
            phone.addAvailableCommunicationDevice(device, false)
            phone.addOutputDevice(device, true)
        }
        mainLooper.idle()
        route.listOutputs(js("listOutputs()"))
        for (kind in listOf("bluetooth", "headset")) {
            route.setOutput(kind, js("setOutput($kind)"))
            // Fires the communication-device listeners by hand with whatever device setOutput left
            // selected, so the route can report the change.
            phone.callOnCommunicationDeviceChangedListeners(audio.communicationDevice)
            mainLooper.idle()
        }
        route.currentRoute(js("currentRoute()"))
        route.setSpeakerCommDevice(true, js("setSpeakerCommDevice(true)"))
        route.setSpeakerCommDevice(false, js("setSpeakerCommDevice(false)"))
        println("phone: unplug the wired headset")
        phone.removeOutputDevice(devices[3], true)
        mainLooper.idle()

        // The robot phone decodes no audio: it is told the tones' length, and plays them from the
        // res/raw files that openRawResourceFd opens.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        val (busy, ringback) = listOf("busy", "ringback").map { kind ->
            route.playCallTone(kind, 3000, js("playCallTone($kind, 3000)"))
            val (player, shadow) = players.last()
            println("  MediaPlayer ${shadow.state}, looping ${player.isLooping}")
            // 500 ms outlasts the 400 ms length set above, so a one-shot busy tone should have
            // ended and a looping ringback should not.
            mainLooper.idleFor(Duration.ofMillis(500))
            println("  500 ms later: MediaPlayer ${shadow.state}")
            shadow
        }
        route.stopCallTone(js("stopCallTone()"))
        println("  busy player ${busy.state}, ringback player ${ringback.state}")
        // ToneGenerator is the fallback player, so with playable media this count should stay
        // zero.
        println("ToneGenerator fallback tones played: ${ShadowToneGenerator.getPlayedTones().size}")

        println("BgTimer: start(1, 1000, false), start(2, 300, true)")
        timer.start(1.0, 1000.0, false)
        // Ids and delays are Doubles, as JS numbers arrive.
        timer.start(2.0, 300.0, true)
        val timerLooper = shadowOf(timer.handler.looper)
        // Four 300 ms steps reach 1200 ms. Timer 2 fires at 300, 600, 900 and 1200, and timer 1
        // fires once, in the fourth step.
        repeat(4) {
            println("clock +300 ms")
            ShadowSystemClock.advanceBy(Duration.ofMillis(300))
            timerLooper.idle()
        }
        timer.stop(2.0)
        println("BgTimer: stop(2); start(3, 100, true); stopAll()")
        timer.start(3.0, 100.0, true)
        timer.stopAll()
        println("clock +1000 ms: no timer fires")
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        timerLooper.idle()

        println("host: invalidate both modules")
        route.invalidate()
        timer.invalidate()
        // devices[2] is the Bluetooth SCO device, and removing it after invalidate should print no
        // route event.
        phone.removeOutputDevice(devices[2], true)
        mainLooper.idle()
        // Waits up to one second for the timer thread to end before reading whether it is alive.
        timer.handler.looper.thread.join(1000)
        println("no route event after invalidate; timer thread alive: ${timer.handler.looper.thread.isAlive}")
    }
}
