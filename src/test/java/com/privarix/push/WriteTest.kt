/*
 * Robolectric tests of FitnessManager's writes and of insertMonthlyData. Each write is awaited: on
 * the main looper, or for suspend calls, launched on Dispatchers.IO while await idles the looper.
 * Results are then checked by reading the stored points raw by type and field. The last test
 * checks the NG answers for bad input, for a write that stops partway and for a flow that fails.
 */
package com.privarix.push

import com.google.android.gms.fitness.data.DataType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class WriteTest {
    private val manager = FitnessManager()

    /**
     * A Calendar at the given local time, for the calls that take Calendar bounds.
     */
    private fun calendar(text: String) = Calendar.getInstance().apply { timeInMillis = millis(text) }

    /**
     * Runs a suspend call on Dispatchers.IO without waiting for it; the caller's await idles the
     * main looper until the call answers.
     */
    private fun launchIO(block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch { block() }
    }

    /** The values of a field of the stored points of a type, by start time. */
    private fun stored(type: DataType, field: m3.c_2, start: String, end: String) =
        storedPoints(type, start, end).associate { it.getStartTime(TimeUnit.MILLISECONDS) to it.getValue(field) }

    @Test
    fun writeTestDataStoresEachDayThenReadSleepSessions() {
        assertEquals("OK", await { manager.writeTestData("20240101000000", "20240103000000", context, it) })

        val day1 = millis("20240101000000")
        val day2 = millis("20240102000000")
        val heartRate = stored(DataType.t, m3.c_2.r, "20240101000000", "20240103000000")
        // Two days of heart rate, one point a minute from the first midnight: 2 × 1440 = 2880
        // points, each from 60 to 64 bpm.
        assertEquals((0 until 2880).map { day1 + it * 60_000L }, heartRate.keys.toList())
        assertTrue(heartRate.values.all { it.toFloat() in 60f..64f })
        // The other types get one point a day at midnight with fixed values; type m3.d_2.a holds
        // two fields, 120 and 80.
        assertEquals(mapOf(day1 to 36.5f, day2 to 36.5f), stored(m3.d_2.d, m3.e_2.z, "20240101000000", "20240103000000"))
        assertEquals(mapOf(day1 to 100f, day2 to 100f), stored(m3.d_2.b, m3.e_2.k, "20240101000000", "20240103000000"))
        assertEquals(mapOf(day1 to 120f, day2 to 120f), stored(m3.d_2.a, m3.e_2.e, "20240101000000", "20240103000000"))
        assertEquals(mapOf(day1 to 80f, day2 to 80f), stored(m3.d_2.a, m3.e_2.a, "20240101000000", "20240103000000"))

        val sleep = FitnessManager.getDataTypePairByName("getSleepBySession")!!
        val sessions = await { manager.readSleepSessions("20240101000000", "20240103000000", sleep, context, it) }
        // Each day's sleep session is keyed by the day's start and lasts 28,800,000 ms, which is
        // eight hours.
        assertEquals(mapOf(day1 to 28_800_000L, day2 to 28_800_000L), sessions)
    }

    @Test
    fun collectTestDataInsertsThroughTheManagerThenAnswersOk() {
        val answer = await<String> { answer ->
            launchIO {
                // One day of data, answered through StringCollector.
                manager.collectTestData(StringCollector(answer), manager, context, calendar("20240201000000"), calendar("20240202000000"))
            }
        }

        assertEquals("OK", answer)
        // The end day is left out here, so the range holds 1440 heart-rate points, one day's
        // worth, and one point of each other type.
        assertEquals(1440, storedPoints(DataType.t, "20240201000000", "20240202000000").size)
        for (type in listOf(m3.d_2.a, m3.d_2.b, m3.d_2.d, DataType.TYPE_SLEEP_SEGMENT)) {
            assertEquals(type.name, 1, storedPoints(type, "20240201000000", "20240202000000").size)
        }
    }

    @Test
    fun insertRawHealthDataAndWeightStoresEveryEntryAtItsTime() {
        val map = mapOf(
            "weight" to listOf(mapOf("timestamp" to "20240301070000", "value" to 65), mapOf("timestamp" to "20240302070000", "value" to 64.5)),
            "height" to listOf(mapOf("timestamp" to "20240301070000", "value" to 1.72)),
        )

        // Each entry is stored at its own timestamp, and the Int 65 is kept as 65f.
        assertEquals("OK", await { manager.insertRawHealthDataAndWeight(map, context, it) })
        assertEquals(
            mapOf(millis("20240301070000") to 65f, millis("20240302070000") to 64.5f),
            stored(DataType.F, m3.c_2.z, "20240301000000", "20240303000000")
        )
        assertEquals(mapOf(millis("20240301070000") to 1.72f), stored(DataType.E, m3.c_2.y, "20240301000000", "20240303000000"))
    }

    @Test
    fun writeHealthDataStoresWeightsAndHeights() {
        val weights = listOf(mapOf("dateTime" to "20240401080000", "value" to 70.5))
        val heights = listOf(mapOf("dateTime" to "20240401090000", "value" to 1.7), mapOf("dateTime" to "20240402090000", "value" to 1.71))

        // writeHealthData takes its times under dateTime, not timestamp.
        assertEquals("OK", await<String> { answer -> launchIO { manager.writeHealthData(weights, manager, context, heights, answer) } })
        assertEquals(mapOf(millis("20240401080000") to 70.5f), stored(DataType.F, m3.c_2.z, "20240401000000", "20240403000000"))
        assertEquals(
            mapOf(millis("20240401090000") to 1.7f, millis("20240402090000") to 1.71f),
            stored(DataType.E, m3.c_2.y, "20240401000000", "20240403000000")
        )
    }

    @Test
    fun insertMonthlyDataStoresSevenTypesForEachDayEndDayIncluded() {
        val answer = await<Result<String>> { answer ->
            launchIO {
                // insertMonthlyData answers through a Continuation of Result<String>; the answer
                // is unwrapped once here and once more below.
                insertMonthlyData(manager, context, calendar("20240501000000"), calendar("20240503000000"),
                    Continuation(EmptyCoroutineContext) { answer(it.getOrThrow()) })
            }
        }

        assertEquals("OK", answer.getOrThrow())
        val days = listOf("20240501000000", "20240502000000", "20240503000000").map(::millis)
        for (type in listOf(m3.d_2.a, m3.d_2.b, m3.d_2.d, DataType.E, DataType.F, DataType.TYPE_SLEEP_SEGMENT)) {
            // Unlike collectTestData, the end day is included: points on 1, 2 and 3 May, and 3 ×
            // 1440 heart-rate points.
            assertEquals(type.name, days, storedPoints(type, "20240501000000", "20240504000000").map { it.getStartTime(TimeUnit.MILLISECONDS) })
        }
        assertEquals(3 * 1440, storedPoints(DataType.t, "20240501000000", "20240504000000").size)
    }

    @Test
    fun badInputAnswersNg() {
        // A null start, a start not in the yyyyMMddHHmmss form and a null map each answer NG.
        assertEquals("NG", await { manager.writeTestData(null, "20240103000000", context, it) })
        assertEquals("NG", await { manager.writeTestData("2024-01-01", "20240103000000", context, it) })
        assertEquals("NG", await { manager.insertRawHealthDataAndWeight(null, context, it) })

        // The weight before the bad value stays stored, and no height is written after it.
        val weights = listOf(mapOf("dateTime" to "20240601080000", "value" to 70.0), mapOf("dateTime" to "20240602080000", "value" to "71"))
        val heights = listOf(mapOf("dateTime" to "20240601090000", "value" to 1.7))
        // The second weight's value is the String "71", so the write answers NG.
        assertEquals("NG", await<String> { answer -> launchIO { manager.writeHealthData(weights, manager, context, heights, answer) } })
        assertEquals(mapOf(millis("20240601080000") to 70f), stored(DataType.F, m3.c_2.z, "20240601000000", "20240603000000"))
        assertEquals(0, storedPoints(DataType.E, "20240601000000", "20240603000000").size)

        val failed = await<String> { answer ->
            launchIO {
                val handler = TestDataErrorHandler(answer)
                // The flow fails at once. catch hands the error to TestDataErrorHandler, which
                // answers NG through the same callback the collector would have used.
                flow<String> { error("insert failed") }.catch { handler(this, it) }.collect(StringCollector(answer))
            }
        }
        assertEquals("NG", failed)
    }
}
