/*
 * Runs FitnessManager's calls once, in order, and prints each answer. It writes two days of test
 * data plus a weight and a height, then reads sleep, hourly buckets and five minutes of history.
 * Last it deletes the first day and reads sleep again, so the first day's session can be seen to
 * go.
 */
package com.privarix.push

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's part, as the README shows it: not a test. Run it with
 * `mvn -q test -Dtest=FitnessExample`.
 */
@RunWith(RobolectricTestRunner::class)
class FitnessExample {
    @Test
    fun run() {
        val manager = FitnessManager()
        val sleep = FitnessManager.getDataTypePairByName("getSleepBySession")!!

        println("writeTestData: " + await { manager.writeTestData("20240101000000", "20240103000000", context, it) })
        val entries = mapOf(
            "weight" to listOf(mapOf("timestamp" to "20240101070000", "value" to 64.5)),
            "height" to listOf(mapOf("timestamp" to "20240101070000", "value" to 1.68)),
        )
        println("insertRawHealthDataAndWeight: " + await { manager.insertRawHealthDataAndWeight(entries, context, it) })
        println("readSleepSessions: " + await { manager.readSleepSessions("20240101000000", "20240103000000", sleep, context, it) })
        println("readBucketedData: " + await { manager.readBucketedData("20240101000000", "20240102000000", 1, "HOUR", context, it) })
        // readStepHistory gives the raw heart-rate points of the range: here five of them, one a
        // minute.
        println("readStepHistory: " + await { manager.readStepHistory("20240101000000", "20240101000500", context, it) })
        println("deleteHealthData: " + await { manager.deleteHealthData("20240101000000", "20240102000000", context, it) })
        println("readSleepSessions: " + await { manager.readSleepSessions("20240101000000", "20240103000000", sleep, context, it) })
    }
}
