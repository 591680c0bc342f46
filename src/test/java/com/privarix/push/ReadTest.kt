/*
 * Robolectric tests of FitnessManager's reads. Points go in either through writeTestData or
 * through the private insert, which writes straight to the history client under a chosen stream.
 * Answers are checked against sums worked out by hand or against the raw points read back. The
 * last test checks what each read answers on bad input, an unknown unit, a wrong type pair or a
 * failed read.
 */
package com.privarix.push

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReadTest {
    private val manager = FitnessManager()

    /** Inserts points of a type through the history client, as another app on that stream would. */
    private fun insert(type: DataType, stream: String, vararg points: Pair<String, Number>) {
        // The stream name lets a test place points on a stream that a read should count or skip.
        val source = m3.a_2.a_3().c("com.google.android.gms").d(type).g(1).f(stream).a()
        val dataSet = DataSet.builder(source)
        for ((time, value) in points) {
            val point = DataPoint.builder(source).f(millis(time), TimeUnit.MILLISECONDS)
            // Ints are kept as ints and other values as floats, so sums of Int points stay Int;
            // readDataByTypeMap's answers of 30 and 5 rely on this.
            if (value is Int) point.d(type.fields[0], value) else point.c(type.fields[0], value.toFloat())
            dataSet.a(point.a())
        }
        await<Any> { answer ->
            history.s(dataSet.b()).addOnSuccessListener { answer(Unit) }
        }
    }

    private fun pair(name: String) = FitnessManager.getDataTypePairByName(name)!!

    @Test
    fun readAggregateValueSumsTheRangeAndOnlyTheEstimatedStepsStream() {
        insert(DataType.TYPE_STEP_COUNT_DELTA, "estimated_steps", "20250101100000" to 100, "20250102100000" to 250)
        insert(DataType.TYPE_STEP_COUNT_DELTA, "user_input", "20250101110000" to 1000)
        insert(DataType.TYPE_CALORIES_EXPENDED, "merged", "20250101100000" to 120.5, "20250102100000" to 80)

        // Only the estimated_steps points count: 100 + 250 = 350, leaving out the 1000 on
        // user_input.
        assertEquals(350.0, await { manager.readAggregateValue("20250101000000", "20250102235959", pair("getSteps"), context, it) }, 0.0)
        // The calories sum over the whole range: 120.5 + 80 = 200.5.
        assertEquals(200.5, await { manager.readAggregateValue("20250101000000", "20250102235959", pair("getActiveEnergies"), context, it) }, 0.001)
    }

    @Test
    fun readBucketedDataGivesAverageMaxAndMinOfEachHour() {
        // The end is 01:00, yet all 24 hours below have points, since writeTestData fills the
        // whole day.
        assertEquals("OK", await { manager.writeTestData("20250201000000", "20250201010000", context, it) })

        val buckets = await { manager.readBucketedData("20250201000000", "20250202000000", 1, "HOUR", context, it) }

        // Bucket keys are bucket starts in epoch millis: midnight plus 0 to 23 hours.
        val hours = (0 until 24).map { millis("20250201000000") + it * 3_600_000L }
        assertEquals(hours, buckets.keys.toList())
        for (hour in hours) {
            // Each bucket's average, max and min must match those of the raw points that start in
            // its hour.
            val bpm = storedPoints(DataType.t, "20250201000000", "20250202000000")
                .filter { it.getStartTime(TimeUnit.MILLISECONDS) in hour until hour + 3_600_000L }
                .map { it.getValue(m3.c_2.r).toDouble() }
            val bucket = buckets.getValue(hour)
            assertEquals(setOf("average", "max", "min"), bucket.keys)
            assertEquals(bpm.average(), bucket.getValue("average"), 0.001)
            assertEquals(bpm.max(), bucket.getValue("max"), 0.0)
            assertEquals(bpm.min(), bucket.getValue("min"), 0.0)
        }
    }

    @Test
    fun readStepHistoryGivesTheRawHeartRatePoints() {
        assertEquals("OK", await { manager.writeTestData("20250301000000", "20250301010000", context, it) })

        // Half an hour of raw heart rate, keyed by start millis at one point a minute, so 30
        // points.
        val points = await { manager.readStepHistory("20250301000000", "20250301003000", context, it) }

        val expected = storedPoints(DataType.t, "20250301000000", "20250301003000")
            .associate { it.getStartTime(TimeUnit.MILLISECONDS) to it.getValue(m3.c_2.r).toDouble() }
        assertEquals(30, expected.size)
        assertEquals(expected, points)
    }

    @Test
    fun readDataByTypeMapGivesEachHourItsValue() {
        insert(DataType.TYPE_STEP_COUNT_DELTA, "estimated_steps", "20250401000500" to 10, "20250401003000" to 20, "20250401021500" to 5)

        val steps = await { manager.readDataByTypeMap("20250401000000", "20250401040000", pair("getStepsByHour"), context, it) }

        // 00:05 and 00:30 fall in the hour from 00:00 and sum to 10 + 20 = 30, and 02:15 gives 5
        // for the hour from 02:00. Hours 01:00 and 03:00 have no points, so they get no key.
        assertEquals(mapOf(millis("20250401000000") to 30, millis("20250401020000") to 5), steps)
    }

    @Test
    fun readActivitySummaryGivesEachDayItsSums() {
        insert(DataType.TYPE_CALORIES_EXPENDED, "merged", "20250501080000" to 100.5, "20250501200000" to 200, "20250502080000" to 50)
        insert(DataType.TYPE_MOVE_MINUTES, "merged", "20250501090000" to 30)
        insert(DataType.TYPE_DISTANCE_DELTA, "merged", "20250502090000" to 1200.5, "20250502100000" to 300)

        val summary = await { manager.readActivitySummary("20250501000000", "20250503000000", context, it) }

        val day1 = millis("20250501000000")
        val day2 = millis("20250502000000")
        // Each kind is summed by day, keyed by the day's start: distance 1200.5 + 300 = 1500.5 on
        // day two, move time 30 on day one, and energy 100.5 + 200 = 300.5 on day one and 50 on
        // day two. Days without points get no key.
        assertEquals(mapOf(day2 to 1500.5), summary["Distance"])
        assertEquals(mapOf(day1 to 30.0), summary["MoveTime"])
        assertEquals(mapOf(day1 to 300.5, day2 to 50.0), summary["ActiveEnergy"])
    }

    @Test
    fun getDataTypePairByNameNamesEachPair() {
        // getStepsByHour and getSleepBySession are checked by their aggregate type, the others by
        // their single type. A name that is not known, such as getHeartRate, gives null.
        assertEquals(DataType.AGGREGATE_STEP_COUNT_DELTA, pair("getStepsByHour").aggregateType)
        assertEquals(DataType.TYPE_STEP_COUNT_DELTA, pair("getSteps").sigleType)
        assertEquals(DataType.TYPE_CALORIES_EXPENDED, pair("getActiveEnergies").sigleType)
        assertEquals(DataType.TYPE_DISTANCE_DELTA, pair("getWalkingRunningDistance").sigleType)
        assertEquals(DataType.TYPE_MOVE_MINUTES, pair("getMoveTime").sigleType)
        assertEquals(DataType.TYPE_SLEEP_SEGMENT, pair("getSleepBySession").aggregateType)
        assertNull(FitnessManager.getDataTypePairByName("getHeartRate"))
    }

    @Test
    fun badInputAnotherUnitOrTypeAndFailedReadsAnswerTheirFallbacks() {
        val steps = pair("getSteps")
        // A null start answers -1.0, as does a start not in the yyyyMMddHHmmss form.
        assertEquals(-1.0, await { manager.readAggregateValue(null, "20250102000000", steps, context, it) }, 0.0)
        assertEquals(-1.0, await { manager.readAggregateValue("2025-01-01", "20250102000000", steps, context, it) }, 0.0)
        // An end before the start makes the read fail.
        assertEquals(-1.0, await { manager.readAggregateValue("20250110000000", "20250101000000", steps, context, it) }, 0.0)

        // A unit other than HOUR, here WEEK, answers an empty map, as does an end that does not
        // parse.
        assertEquals(emptyMap<Long, Any>(), await { manager.readBucketedData("20250201000000", "20250202000000", 1, "WEEK", context, it) })
        assertEquals(emptyMap<Long, Any>(), await { manager.readBucketedData("20250201000000", "bad", 1, "HOUR", context, it) })
        assertEquals(emptyMap<Long, Any>(), await { manager.readStepHistory("20250301000000", null, context, it) })
        assertEquals(emptyMap<Long, Any>(), await { manager.readDataByTypeMap("bad", "20250401040000", steps, context, it) })
        // A pair that is not the sleep pair, passed to readSleepSessions, also answers an empty
        // map.
        assertEquals(emptyMap<Long, Any>(), await { manager.readSleepSessions("20240101000000", "20240103000000", steps, context, it) })
        assertEquals(emptyMap<Long, Any>(), await { manager.readSleepSessions(null, "20240103000000", pair("getSleepBySession"), context, it) })
        val noSummary = mapOf("Distance" to emptyMap<Long, Double>(), "MoveTime" to emptyMap(), "ActiveEnergy" to emptyMap())
        // On a null end the summary still holds all three keys, each with an empty map.
        assertEquals(noSummary, await { manager.readActivitySummary("20250501000000", null, context, it) })
    }
}
