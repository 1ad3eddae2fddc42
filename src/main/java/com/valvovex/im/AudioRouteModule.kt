/*
 * Exposes Android audio output routing and call tones to React Native JS. Device types are
 * collapsed into four kinds by kindOf. listOutputs, setOutput, currentRoute and
 * setSpeakerCommDevice use the Android 12+ communication-device API, and on older releases fall
 * back to the SCO and speakerphone flags. A JS subscription count kept by addListener and
 * removeListeners starts and stops the device callbacks, which push AudioRouteChanged events
 * through emitRouteChange. Call tones play through a MediaPlayer on a raw resource and fall back
 * to ToneGenerator; releaseTones stops and clears whichever is held, including on invalidate.
 */
package com.valvovex.im

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Android 输出路由：列出可用输出 + 切换。走 Android 12+ 的通话设备 API
 * （setCommunicationDevice/getAvailableCommunicationDevices），
 * Android 11 及以下降级到 bluetoothScoOn/speakerphoneOn。
 */
class AudioRouteModule(ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName() = "AudioRoute"

    /**
     * Looked up on every call rather than cached, so each method reads the current AudioManager
     * state.
     */
    private fun am(): AudioManager =
        reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    companion object {
        /** 设备类型 → JS 侧 kind */
        fun kindOf(type: Int): String = when (type) {
            // SCO and A2DP both map to "bluetooth", so a headset exposing both profiles collapses
            // to one entry once listOutputs builds a set. A BLE headset counts as "bluetooth" only
            // on Android 12+; anything unmatched is "other".
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_HEARING_AID -> "bluetooth"
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "headset"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
            ) "bluetooth" else "other"
        }
    }

    /** 列出可用输出 kind（去重）。 */
    @ReactMethod
    fun listOutputs(promise: Promise) {
        try {
            val m = am()
            val out = Arguments.createArray()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The set removes duplicates, and the fixed-order filter drops "other". For
                // example, devices {earpiece, speaker, SCO} give ["bluetooth", "speaker",
                // "earpiece"].
                val kinds = m.availableCommunicationDevices.map { kindOf(it.type) }.toSet()
                // 固定顺序：蓝牙、耳机、扬声器、听筒
                listOf("bluetooth", "headset", "speaker", "earpiece")
                    .filter { kinds.contains(it) }
                    .forEach { out.pushString(it) }
            } else {
                // Bluetooth is listed only when off-call SCO is supported and an SCO output is
                // present. Speaker and earpiece are always pushed here, so the empty-list fallback
                // below applies only on Android 12+.
                if (m.isBluetoothScoAvailableOffCall &&
                    m.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                ) out.pushString("bluetooth")
                @Suppress("DEPRECATION")
                if (m.isWiredHeadsetOn) out.pushString("headset")
                out.pushString("speaker")
                out.pushString("earpiece")
            }
            // Reached on Android 12+ when no available device maps to one of the four kinds, so JS
            // always gets at least speaker and earpiece.
            if (out.size() == 0) {
                out.pushString("speaker")
                out.pushString("earpiece")
            }
            promise.resolve(out)
        } catch (e: Exception) {
            promise.reject("audioroute", e.message)
        }
    }

    /** 选一个匹配 kind 的可用设备，没有则返回 null。 */
    private fun pickDevice(devs: List<AudioDeviceInfo>, kind: String): AudioDeviceInfo? {
        // The filter keeps the order of the input list, so for kinds other than bluetooth the
        // first matching device wins.
        val cand = devs.filter { kindOf(it.type) == kind }
        if (kind == "bluetooth") {
            // 蓝牙优先级：BLE 耳机 > SCO > 助听器 > 其他
            return cand.minByOrNull {
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET -> 0
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 1
                    it.type == AudioDeviceInfo.TYPE_HEARING_AID -> 2
                    else -> 9
                }
            }
        }
        return cand.firstOrNull()
    }

    /** 切换输出：kind = speaker | earpiece | bluetooth | headset。 */
    @ReactMethod
    fun setOutput(kind: String, promise: Promise) {
        try {
            val m = am()
            // The mode is switched before either path and stays switched even when no device
            // matches and "unavailable" is returned.
            m.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val dev = pickDevice(m.availableCommunicationDevices, kind)
                    ?: return promise.resolve("unavailable")
                val ok = m.setCommunicationDevice(dev)
                // 读回实际生效设备确认
                val actual = m.communicationDevice?.let { kindOf(it.type) } ?: "none"
                promise.resolve(if (ok) actual else "failed:$actual")
            } else {
                // 老系统降级
                when (kind) {
                    "bluetooth" -> {
                        // Speakerphone is turned off so it does not take precedence over the SCO
                        // route.
                        m.startBluetoothSco(); m.isBluetoothScoOn = true
                        @Suppress("DEPRECATION") m.isSpeakerphoneOn = false
                    }
                    "speaker" -> {
                        m.isBluetoothScoOn = false; m.stopBluetoothSco()
                        @Suppress("DEPRECATION") m.isSpeakerphoneOn = true
                    }
                    else -> {
                        // "headset", "earpiece" and any unrecognised string land here. Clearing
                        // both SCO and speakerphone leaves the system default route.
                        m.isBluetoothScoOn = false; m.stopBluetoothSco()
                        @Suppress("DEPRECATION") m.isSpeakerphoneOn = false
                    }
                }
                // On older releases the requested kind is echoed back with no read-back check.
                promise.resolve(kind)
            }
        } catch (e: Exception) {
            promise.reject("audioroute", e.message)
        }
    }

    /** 当前通信设备 kind。 */
    @ReactMethod
    fun currentRoute(promise: Promise) {
        try {
            val m = am()
            val map = Arguments.createMap()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cur = m.communicationDevice
                map.putString("output", cur?.let { kindOf(it.type) } ?: "none")
                // 路由诊断用：具体设备名 + 类型 id
                map.putString("name", cur?.productName?.toString() ?: "")
                // -1 marks the case with no communication device.
                map.putInt("type", cur?.type ?: -1)
            } else {
                @Suppress("DEPRECATION")
                val bt = m.isBluetoothScoOn
                @Suppress("DEPRECATION")
                val sp = m.isSpeakerphoneOn
                // Bluetooth takes precedence over speaker. A wired headset cannot be told apart
                // here and reports as "earpiece".
                map.putString("output", if (bt) "bluetooth" else if (sp) "speaker" else "earpiece")
                map.putString("name", "")
                map.putInt("type", -1)
            }
            // The raw AudioManager mode integer is included for diagnostics.
            map.putInt("mode", m.mode)
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("audioroute", e.message)
        }
    }

    /**
     * enable 时走 setOutput('speaker')（带读回校验）；否则 Android 12+
     * clearCommunicationDevice，老系统关闭扬声器。
     */
    @ReactMethod
    fun setSpeakerCommDevice(enable: Boolean, promise: Promise) {
        // Enabling delegates to setOutput, so the result can also be "unavailable" or "failed:…".
        if (enable) {
            setOutput("speaker", promise)
        } else {
            try {
                val m = am()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    m.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION") m.isSpeakerphoneOn = false
                }
                promise.resolve("cleared")
            } catch (e: Exception) {
                promise.reject("audioroute", e.message)
            }
        }
    }

    /** 向 JS 发送 AudioRouteChanged（当前输出、设备名与触发原因）。 */
    private fun emitRouteChange(reason: String) {
        try {
            // Callbacks can fire while React is tearing down, so emitting is skipped without an
            // active instance.
            if (!reactApplicationContext.hasActiveReactInstance()) return
            val m = am()
            val map = Arguments.createMap()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cur = m.communicationDevice
                map.putString("output", cur?.let { kindOf(it.type) } ?: "none")
                map.putString("name", cur?.productName?.toString() ?: "")
            } else {
                @Suppress("DEPRECATION")
                val bt = m.isBluetoothScoOn
                @Suppress("DEPRECATION")
                val sp = m.isSpeakerphoneOn
                map.putString("output", if (bt) "bluetooth" else if (sp) "speaker" else "earpiece")
                map.putString("name", "")
            }
            map.putString("reason", reason)
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("AudioRouteChanged", map)
        } catch (e: Exception) {
            // Errors are only logged because this runs from system callbacks, where there is no
            // promise to reject.
            Log.w("AudioRoute", "route change emit failed: ${e.message}")
        }
    }

    // ---- 路由变化监听：音频设备回调 + 通信设备变化回调 ----
    private var deviceCallback: AudioDeviceCallback? = null
    /**
     * Both listener fields stay null until the first JS subscription and return to null when
     * watching stops.
     */
    private var commListener: AudioManager.OnCommunicationDeviceChangedListener? = null
    /**
     * Counts NativeEventEmitter subscriptions and never drops below zero.
     */
    private var routeListeners = 0
    /**
     * Device callbacks are delivered on the main looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun startRouteWatch() {
        try {
            val m = am()
            // The null checks make repeated starts register nothing twice.
            if (deviceCallback == null) {
                val cb = object : AudioDeviceCallback() {
                    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                        emitRouteChange("added")
                    }

                    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                        emitRouteChange("removed")
                    }
                }
                // Registration also reports the devices already connected through
                // onAudioDevicesAdded, so the first subscriber receives an "added" event right
                // away.
                m.registerAudioDeviceCallback(cb, mainHandler)
                deviceCallback = cb
            }
            // The communication-device listener exists only on Android 12+, so older releases get
            // only device add and remove events.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commListener == null) {
                val listener = AudioManager.OnCommunicationDeviceChangedListener {
                    emitRouteChange("communication")
                }
                m.addOnCommunicationDeviceChangedListener(
                    reactApplicationContext.mainExecutor,
                    listener,
                )
                commListener = listener
            }
        } catch (e: Exception) {
            Log.w("AudioRoute", "route watch start failed: ${e.message}")
        }
    }

    private fun stopRouteWatch() {
        try {
            val m = am()
            deviceCallback?.let { m.unregisterAudioDeviceCallback(it) }
            // Nulling the fields lets a later startRouteWatch register fresh callbacks.
            deviceCallback = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                commListener?.let { m.removeOnCommunicationDeviceChangedListener(it) }
            }
            commListener = null
        } catch (e: Exception) {
            Log.w("AudioRoute", "route watch stop failed: ${e.message}")
        }
    }

    // NativeEventEmitter 订阅计数：首个订阅开始监听，订阅清零时停止
    @ReactMethod
    fun addListener(eventName: String) {
        // Only the transition from zero to one starts watching; later subscribers just increment
        // the count.
        if (++routeListeners == 1) startRouteWatch()
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // The count is clamped at zero. With 2 subscribers, removing 3 gives 0 and stops watching.
        routeListeners = (routeListeners - count.toInt()).coerceAtLeast(0)
        if (routeListeners == 0) stopRouteWatch()
    }

    override fun invalidate() {
        // Callbacks are detached before the context goes away, and the count is reset to match.
        stopRouteWatch()
        routeListeners = 0
        // A tone still playing, such as a looping ringback, is stopped and released with the module.
        releaseTones()
        super.invalidate()
    }

    // ---- 通话提示音 ----
    //
    // 主方案用 MediaPlayer 播放 res/raw 音频资源（USAGE_VOICE_COMMUNICATION）；
    // 资源打不开/播不出时退回 ToneGenerator。
    @Volatile private var tone: ToneGenerator? = null
    /**
     * Marked volatile because the MediaPlayer listeners below read and clear player outside
     * playCallTone. Only the instance currently stored here is treated as live.
     */
    @Volatile private var player: MediaPlayer? = null

    private fun releaseTones() {
        // Each field is nulled before stopping, so the completion and error listeners' identity
        // checks no longer see it as current. Separate try blocks ensure release still runs when
        // stop throws.
        player?.let {
            player = null
            try { it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        tone?.let {
            tone = null
            try { it.stopTone() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
    }

    private fun startWavTone(kind: String, durationMs: Int): Boolean {
        // Only "busy" selects the busy sound; every other kind plays ringback.
        val resId = if (kind == "busy") R.raw.call_busy else R.raw.call_ringback
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            // The descriptor is closed right after setDataSource has taken the offset and length.
            val afd = reactApplicationContext.resources.openRawResourceFd(resId)
                ?: throw IllegalStateException("missing tone resource")
            try {
                mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            } finally {
                afd.close()
            }
            mp.isLooping = kind != "busy"  // 回铃循环，忙音只播一遍
            // Completion only fires for the non-looping busy tone. The field is cleared only if
            // this player is still the current one.
            mp.setOnCompletionListener { done ->
                if (player === done) player = null
                try { done.release() } catch (_: Exception) {}
            }
            // If the failing player was current, the same kind and duration are retried on
            // ToneGenerator. Returning true marks the error as handled, so no completion callback
            // follows.
            mp.setOnErrorListener { bad, what, extra ->
                Log.w("AudioRoute", "call tone wav error what=$what extra=$extra kind=$kind")
                val wasCurrent = player === bad
                if (wasCurrent) player = null
                try { bad.release() } catch (_: Exception) {}
                if (wasCurrent) startGeneratorTone(kind, durationMs)
                true
            }
            // prepare is synchronous. Any failure releases the player and returns false so that
            // playCallTone tries the generator.
            mp.prepare()
            mp.start()
            // The player is stored only after start succeeds, so a failed attempt never leaves a
            // half-built player in the field.
            player = mp
            return true
        } catch (e: Exception) {
            try { mp.release() } catch (_: Exception) {}
            return false
        }
    }

    private fun startGeneratorTone(kind: String, durationMs: Int): Boolean {
        return try {
            // 80 is the volume on ToneGenerator's 0–100 scale.
            val gen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            val toneType = if (kind == "busy")
                ToneGenerator.TONE_SUP_BUSY   // 忙音
            else
                ToneGenerator.TONE_SUP_RINGTONE // 回铃音
            // A durationMs of 0 or less becomes -1, which plays until stopTone; 3000 plays for
            // three seconds. The MediaPlayer path ignores durationMs.
            val started = gen.startTone(toneType, if (durationMs > 0) durationMs else -1)
            if (!started) {
                gen.release()
                false
            } else {
                tone = gen
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /** kind=busy 播忙音，否则播回铃音；durationMs 用于 ToneGenerator 兜底（<=0 为持续播放）。 */
    @ReactMethod
    fun playCallTone(kind: String, durationMs: Int, promise: Promise) {
        // Any previous tone is stopped first, so consecutive calls never overlap.
        releaseTones()
        // Short-circuiting means the generator is tried only when the MediaPlayer path fails. The
        // promise rejects only if both fail.
        if (!startWavTone(kind, durationMs) && !startGeneratorTone(kind, durationMs)) {
            promise.reject("audioroute", "call tone failed")
            return
        }
        promise.resolve(true)
    }

    /** 停掉当前提示音并释放资源。 */
    @ReactMethod
    fun stopCallTone(promise: Promise) {
        try {
            // releaseTones catches its own stop and release errors, so this normally resolves.
            releaseTones()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("audioroute", e.message)
        }
    }
}
