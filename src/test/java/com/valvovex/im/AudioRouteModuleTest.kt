/*
 * Checks the AudioRoute module through a fresh Host, with devices connected on the shadow audio
 * service and each @ReactMethod settled into a plain value. Tests cover the outputs offered and
 * their order, switching and reading the call device, and route-change events and how subscription
 * counts start and stop them. They also cover call tones, which play through MediaPlayer and fall
 * back to ToneGenerator. Shadows decide the outcomes: media info makes tones playable, a locked
 * communication device refuses a switch, and a shadow ToneGenerator can refuse to play.
 */
package com.valvovex.im

import android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_HEARING_AID
import android.media.AudioDeviceInfo.TYPE_TELEPHONY
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Build
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
    /**
     * JUnit makes a new instance per test, so each test starts with its own context, modules and
     * event list.
     */
    private val host = Host()
    private val route = host.route
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun routeEvents() = host.events.filter { it.first == "AudioRouteChanged" }.map { it.second }

    // ---- listOutputs ----

    @Test
    fun listOutputsDeduplicatesInFixedOrderAndDropsOtherDevices() {
        // Six types connected in this order give four kinds in the module's fixed order, each
        // listed once, and telephony maps to none.
        for (type in listOf(TYPE_BUILTIN_EARPIECE, TYPE_TELEPHONY, TYPE_BLUETOOTH_A2DP, TYPE_BUILTIN_SPEAKER,
            TYPE_WIRED_HEADSET, TYPE_BLUETOOTH_SCO)) host.connect(type)
        assertEquals(listOf("bluetooth", "headset", "speaker", "earpiece"), settle(route::listOutputs))
    }

    @Test
    fun listOutputsOffersSpeakerAndEarpieceWhenNothingMaps() {
        host.connect(TYPE_TELEPHONY)
        // Speaker and earpiece are listed even though only a telephony device is connected.
        assertEquals(listOf("speaker", "earpiece"), settle(route::listOutputs))
    }

    @Test
    fun listOutputsOnAndroid11OffersBluetoothOnlyWithScoDevice() {
        // Android 11 (R) is forced here. The off-call SCO flag alone does not add bluetooth; a
        // connected SCO device does.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        host.phone.setIsBluetoothScoAvailableOffCall(true)
        assertEquals(listOf("speaker", "earpiece"), settle(route::listOutputs))
        host.connect(TYPE_BLUETOOTH_SCO)
        assertEquals(listOf("bluetooth", "speaker", "earpiece"), settle(route::listOutputs))
    }

    // ---- setOutput, currentRoute, setSpeakerCommDevice ----

    @Test
    fun setOutputSwitchesTheCallDeviceAndCurrentRouteReadsIt() {
        host.connect(TYPE_BUILTIN_EARPIECE)
        host.connect(TYPE_BLUETOOTH_SCO)
        assertEquals("bluetooth", settle { route.setOutput("bluetooth", it) })
        // setOutput resolves with the kind, and the shadow now holds the SCO device as the call
        // device. currentRoute then also shows the mode switched to in-communication.
        assertEquals(TYPE_BLUETOOTH_SCO, host.audio.communicationDevice!!.type)
        assertEquals(
            mapOf("output" to "bluetooth", "name" to "robolectric", "type" to TYPE_BLUETOOTH_SCO,
                "mode" to AudioManager.MODE_IN_COMMUNICATION),
            settle(route::currentRoute),
        )
    }

    @Test
    fun currentRouteWithoutCallDeviceIsNone() {
        // With no call device, the output is none, the name is empty, the type is -1 and the mode
        // is normal.
        assertEquals(mapOf("output" to "none", "name" to "", "type" to -1, "mode" to AudioManager.MODE_NORMAL),
            settle(route::currentRoute))
    }

    @Test
    fun bluetoothPrefersBleHeadsetThenScoThenHearingAid() {
        // Types are connected in rising preference, so each newly added one should win: A2DP when
        // alone, then hearing aid, SCO and BLE headset.
        for (type in listOf(TYPE_BLUETOOTH_A2DP, TYPE_HEARING_AID, TYPE_BLUETOOTH_SCO, TYPE_BLE_HEADSET)) {
            host.connect(type)
            assertEquals("bluetooth", settle { route.setOutput("bluetooth", it) })
            assertEquals(type, host.audio.communicationDevice!!.type)
        }
    }

    @Test
    fun setOutputWithoutSuchDeviceIsUnavailableButSwitchesTheMode() {
        host.connect(TYPE_BUILTIN_EARPIECE)
        // No headset is connected, so the answer is unavailable, yet the mode is still moved to
        // in-communication.
        assertEquals("unavailable", settle { route.setOutput("headset", it) })
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.audio.mode)
    }

    @Test
    fun setOutputRefusedBySystemReportsTheKindReadBack() {
        host.connect(TYPE_BUILTIN_EARPIECE)
        host.connect(TYPE_BUILTIN_SPEAKER)
        settle { route.setOutput("earpiece", it) }
        // Locking makes the shadow refuse the next change, so the earpiece set just before is what
        // is read back.
        host.phone.lockCommunicationDevice(true)
        assertEquals("failed:earpiece", settle { route.setOutput("speaker", it) })
    }

    @Test
    fun speakerCommDeviceTurnsSpeakerOnThenClears() {
        host.connect(TYPE_BUILTIN_EARPIECE)
        host.connect(TYPE_BUILTIN_SPEAKER)
        assertEquals("speaker", settle { route.setSpeakerCommDevice(true, it) })
        assertEquals(TYPE_BUILTIN_SPEAKER, host.audio.communicationDevice!!.type)
        // false resolves as cleared and leaves no call device at all.
        assertEquals("cleared", settle { route.setSpeakerCommDevice(false, it) })
        assertEquals(null, host.audio.communicationDevice)
    }

    // ---- route-change events and invalidate ----

    @Test
    fun routeEventsTellAddedRemovedAndCommunicationChanges() {
        subscribe()
        val sco = host.connect(TYPE_BLUETOOTH_SCO)
        settle { route.setOutput("bluetooth", it) }
        host.phone.callOnCommunicationDeviceChangedListeners(sco)
        mainLooper.idle()
        host.phone.removeOutputDevice(sco, true)
        mainLooper.idle()
        // The expected order is adding the SCO device, then the listener call for the chosen
        // device, then its removal. The communication event names the output and the device.
        assertEquals(listOf("added", "communication", "removed"), routeEvents().map { (it as Map<*, *>)["reason"] })
        assertEquals(mapOf("output" to "bluetooth", "name" to "robolectric", "reason" to "communication"),
            routeEvents()[1])
    }

    /** Subscribes, and drops the report of connected devices that follows a registration. */
    private fun subscribe() {
        route.addListener("AudioRouteChanged")
        // Draining first matters: whatever the registration posts would otherwise arrive after the
        // clear.
        mainLooper.idle()
        host.events.clear()
    }

    @Test
    fun subscriptionCountStartsAndStopsWatching() {
        subscribe()
        subscribe()
        // Two subscriptions minus one leaves watching on, so the headset gives one event. Removing
        // five more turns it off, and the SCO connect adds none. A fresh subscription starts it
        // again.
        route.removeListeners(1.0)
        host.connect(TYPE_WIRED_HEADSET)
        assertEquals(1, routeEvents().size)
        route.removeListeners(5.0)
        host.connect(TYPE_BLUETOOTH_SCO)
        assertEquals(1, routeEvents().size)
        subscribe()
        host.connect(TYPE_BUILTIN_SPEAKER)
        assertEquals(1, routeEvents().size)
    }

    @Test
    fun invalidateStopsWatchingAndResetsTheCount() {
        subscribe()
        subscribe()
        // After invalidate no event arrives, and one subscription is then enough to resume, so the
        // earlier count of two was reset.
        route.invalidate()
        host.connect(TYPE_WIRED_HEADSET)
        assertEquals(0, routeEvents().size)
        subscribe()
        host.phone.callOnCommunicationDeviceChangedListeners(host.connect(TYPE_BLUETOOTH_SCO))
        mainLooper.idle()
        assertEquals(listOf("added", "communication"), routeEvents().map { (it as Map<*, *>)["reason"] })
    }

    @Test
    fun invalidateReleasesAPlayingTone() {
        playableTones()
        settle { route.playCallTone("ringback", 0, it) }
        route.invalidate()
        assertEquals(State.END, players.single().second.state)
    }

    @Test
    fun nothingIsEmittedWithoutActiveJsInstance() {
        // Without an emitter the context has no active instance, so neither the registration
        // report nor the headset event is recorded.
        host.context.setJSEventEmitter(null)
        route.addListener("AudioRouteChanged")
        host.connect(TYPE_WIRED_HEADSET)
        mainLooper.idle()
        assertEquals(0, host.events.size)
    }

    // ---- call tones ----

    private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()

    private fun playableTones() {
        // Tones are 400 ms long with no preparation delay. Tests that skip this leave MediaPlayer
        // unable to play, and the tone goes to the ToneGenerator fallback.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
    }

    @Test
    fun busyPlaysOnceFromRawAndRingbackLoops() {
        playableTones()
        assertEquals(true, settle { route.playCallTone("busy", 0, it) })
        val (busy, busyShadow) = players.single()
        assertEquals(false, busy.isLooping)
        assertEquals(State.STARTED, busyShadow.state)
        // After 500 ms the 400 ms busy tone has completed and its player is released.
        mainLooper.idleFor(Duration.ofMillis(500))
        assertEquals(State.END, busyShadow.state)
        assertEquals(true, settle { route.playCallTone("ringback", 0, it) })
        assertEquals(true, players.last().first.isLooping)
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun newToneReplacesOldAndStopReleasesIt() {
        playableTones()
        settle { route.playCallTone("ringback", 0, it) }
        settle { route.playCallTone("busy", 0, it) }
        // Starting busy releases the ringback player. stopCallTone then releases the busy one and
        // resolves true.
        assertEquals(State.END, players[0].second.state)
        assertEquals(true, settle(route::stopCallTone))
        assertEquals(State.END, players[1].second.state)
    }

    @Test
    fun toneGeneratorPlaysWhenMediaPlayerCannotPrepare() {
        // With no media info, the busy tone goes to ToneGenerator with the 1500 ms asked for.
        assertEquals(true, settle { route.playCallTone("busy", 1500, it) })
        val tone = ShadowToneGenerator.getPlayedTones().single()
        assertEquals(ToneGenerator.TONE_SUP_BUSY, tone.type())
        assertEquals(Duration.ofMillis(1500), tone.duration())
    }

    @Test
    fun mediaPlayerErrorFallsBackOnlyForTheCurrentTone() {
        playableTones()
        settle { route.playCallTone("ringback", 0, it) }
        settle { route.playCallTone("ringback", 0, it) }
        // An error from the replaced player is ignored; only the current player's error triggers
        // the fallback.
        players[0].second.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size)
        players[1].second.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        val tone = ShadowToneGenerator.getPlayedTones().single()
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, tone.type())
        // A ringback asked for with 0 reaches ToneGenerator as -1 ms, which ToneGenerator takes as
        // playing until stopped.
        assertEquals(Duration.ofMillis(-1), tone.duration())
    }

    /** A phone whose ToneGenerator refuses to play. */
    @Implements(ToneGenerator::class)
    class RefusingToneGenerator {
        @Implementation
        protected fun startTone(toneType: Int, durationMs: Int) = false
    }

    @Test
    @Config(shadows = [RefusingToneGenerator::class])
    fun callToneRejectsWhenBothPlayersFail() {
        // MediaPlayer cannot prepare and ToneGenerator refuses, so the promise rejects with this
        // message.
        assertEquals("rejected: call tone failed", settle { route.playCallTone("busy", 500, it) })
    }
}
