package com.valvovex.im

import android.os.Handler
import android.os.HandlerThread
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * 原生后台定时器：用 HandlerThread + postDelayed 排程，到点通过
 * DeviceEventEmitter 'bgtimer' {id} 回调 JS。
 */
class BgTimerModule(ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    /**
     * One thread runs every timer, and emit is called on it, not on the JS thread.
     */
    private val thread = HandlerThread("bgtimer").apply { start() }
    internal val handler = Handler(thread.looper)
    // id -> 排程任务引用，stop/stopAll 要能摘掉未触发的定时任务
    internal val tasks = HashMap<Double, Runnable>()

    override fun getName() = "BgTimer"

    internal fun emit(id: Double) {
        if (!reactApplicationContext.hasActiveReactInstance()) return
        val m = Arguments.createMap()
        m.putDouble("id", id)
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("bgtimer", m)
    }

    @ReactMethod
    fun start(id: Double, ms: Double, repeat: Boolean) {
        // Negative delays become 0 and fractions are truncated, so 1500.9 becomes 1500 ms.
        val delay = if (ms < 0) 0L else ms.toLong()
        synchronized(tasks) {
            // Restarting an id cancels its pending run, so each id has at most one scheduled task.
            tasks[id]?.let { handler.removeCallbacks(it) }
            val r = object : Runnable {
                override fun run() {
                    if (repeat) {
                        synchronized(tasks) {
                            // A repeat reposts itself before emitting, and only while the id is
                            // still registered to it. A stop or restart between runs therefore
                            // ends this cycle.
                            if (tasks[id] === this) handler.postDelayed(this, delay)
                        }
                    } else {
                        // A one-shot timer removes its own entry before emitting, so a stop inside
                        // the JS callback finds nothing to cancel.
                        synchronized(tasks) { tasks.remove(id, this) }
                    }
                    // The emit happens outside the lock, so JS delivery never blocks start or
                    // stop.
                    emit(id)
                }
            }
            tasks[id] = r
            handler.postDelayed(r, delay)
        }
    }

    @ReactMethod
    fun stop(id: Double) {
        synchronized(tasks) {
            tasks.remove(id)?.let { handler.removeCallbacks(it) }
        }
    }

    @ReactMethod
    fun stopAll() {
        synchronized(tasks) {
            for (r in tasks.values) handler.removeCallbacks(r)
            tasks.clear()
        }
    }

    // NativeEventEmitter 要求模块提供 addListener/removeListeners
    @ReactMethod fun addListener(eventName: String) {}
    /**
     * These are no-ops. Events are emitted whether or not anything subscribes.
     */
    @ReactMethod fun removeListeners(count: Double) {}

    override fun invalidate() {
        stopAll()
        // stopAll has already removed the pending runnables, and quitSafely drops any later-dated
        // messages still queued.
        thread.quitSafely()
        super.invalidate()
    }
}
