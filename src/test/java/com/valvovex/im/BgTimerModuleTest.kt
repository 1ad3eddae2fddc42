/*
 * Checks BgTimerModule against Robolectric's clock. advance moves the clock, drains the timer's
 * looper and returns the ids fired in that step. Tests cover one-shot and repeating timers, and
 * replacing a timer by reusing its id, even while its run is under way. They also cover stopping
 * one timer or all, staying silent without an active JS instance, and invalidate ending the
 * thread.
 */
package com.valvovex.im

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BgTimerModuleTest {
    private val host = Host()
    private val timer = host.timer

    /** Runs Robolectric's clock forward and lets the timer thread catch up; returns the ids fired. */
    private fun advance(ms: Long): List<Any?> {
        host.events.clear()
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        shadowOf(timer.handler.looper).idle()
        // A bgtimer event becomes its id and any other event its name, so stray events also fail
        // the checks.
        return host.events.map { (name, data) -> if (name == "bgtimer") (data as Map<*, *>)["id"] else name }
    }

    @Test
    fun oneShotFiresOnceAfterItsDelay() {
        timer.start(1.0, 1000.0, false)
        // 999 ms is one short, the last 1 ms fires it, and 5000 ms more shows it does not repeat.
        assertEquals(listOf<Any?>(), advance(999))
        assertEquals(listOf(1.0), advance(1))
        assertEquals(listOf<Any?>(), advance(5000))
    }

    @Test
    fun repeatFiresEveryPeriodUntilStopped() {
        timer.start(2.0, 300.0, true)
        assertEquals(listOf(2.0), advance(300))
        assertEquals(listOf(2.0), advance(300))
        timer.stop(2.0)
        assertEquals(listOf<Any?>(), advance(900))
    }

    @Test
    fun restartingAnIdReplacesItsTimer() {
        timer.start(1.0, 1000.0, true)
        // The second start replaces the 1000 ms repeat, so after the one-shot at 400 ms the old
        // timer stays silent.
        timer.start(1.0, 400.0, false)
        assertEquals(listOf(1.0), advance(400))
        assertEquals(listOf<Any?>(), advance(1000))
    }

    @Test
    fun restartingARepeatWhileItRunsLeavesOneCycle() {
        timer.start(1.0, 300.0, true)
        val old = timer.tasks.getValue(1.0)
        val runner = Thread { advance(300) }
        synchronized(timer.tasks) {
            runner.start()
            // Once the old run has left the queue it waits for this lock: JS restarts the id now.
            while (timer.handler.hasCallbacks(old)) Thread.sleep(1)
            timer.start(1.0, 300.0, true)
        }
        runner.join()
        // One id per 300 ms means the old run did not reschedule itself beside the new timer.
        assertEquals(listOf(1.0), advance(300))
        timer.stop(1.0)
        assertEquals(listOf<Any?>(), advance(900))
    }

    @Test
    fun stopAllCancelsEveryPendingTimer() {
        timer.start(1.0, 100.0, false)
        timer.start(2.0, 100.0, true)
        timer.stopAll()
        assertEquals(listOf<Any?>(), advance(1000))
    }

    @Test
    fun nothingIsEmittedWithoutActiveJsInstance() {
        host.context.setJSEventEmitter(null)
        timer.start(1.0, 100.0, false)
        assertEquals(listOf<Any?>(), advance(100))
    }

    @Test
    fun invalidateCancelsTimersAndEndsTheThread() {
        timer.start(1.0, 100.0, true)
        timer.invalidate()
        val thread = timer.handler.looper.thread
        // Waits up to five seconds for the looper thread to end; the tasks map must be empty too.
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertEquals(0, timer.tasks.size)
    }
}
