/*
 * Robolectric tests of FitnessManager's delete, of the insert success and failure handler pairs,
 * and of HeartRateReadCallback. Data goes in either through the manager or straight through the
 * history client. Each call is awaited while the main looper idles, and the result is checked by
 * reading the stored points back raw or by the answer the handlers give.
 */
package com.privarix.push

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.tasks.OnFailureListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class DeleteAndHandlersTest {
    private val manager = FitnessManager()

    @Test
    fun deleteHealthDataRemovesTheSevenTypesInTheRangeOnly() {
        // Two days of test data. By the counts below, that is one point a day of each type and one
        // heart-rate point a minute.
        assertEquals("OK", await { manager.writeTestData("20260101000000", "20260103000000", context, it) })
        val entries = listOf(mapOf("timestamp" to "20260101120000", "value" to 60), mapOf("timestamp" to "20260102120000", "value" to 61))
        // Weight and height go in at noon of each day, so one of each falls on either side of the
        // delete's end.
        assertEquals("OK", await { manager.insertRawHealthDataAndWeight(mapOf("weight" to entries, "height" to entries), context, it) })

        assertEquals("OK", await { manager.deleteHealthData("20260101000000", "20260102000000", context, it) })

        // Only the first day is deleted, so it must hold no point of any of the seven types. The
        // second day keeps its 1440 heart-rate points, one a minute, and one point of each other
        // type.
        for (type in listOf(m3.d_2.a, m3.d_2.d, m3.d_2.b, DataType.t, DataType.F, DataType.E, DataType.TYPE_SLEEP_SEGMENT)) {
            assertEquals(type.name, 0, storedPoints(type, "20260101000000", "20260102000000").size)
            assertEquals(type.name, if (type == DataType.t) 1440 else 1, storedPoints(type, "20260102000000", "20260103000000").size)
        }
        // An end that does not parse answers NG.
        assertEquals("NG", await { manager.deleteHealthData("20260101000000", "bad", context, it) })
        // An end before the start makes the delete fail.
        assertEquals("NG", await { manager.deleteHealthData("20260103000000", "20260101000000", context, it) })
    }

    @Test
    fun insertHandlersAnswerOkOrLogAndNgAndHeartRateReadCallbackHandsOnBpm() {
        val source = m3.a_2.a_3().b(context).d(DataType.t).g(0).a()
        val at = millis("20260201080000")
        fun dataSet(vararg points: DataPoint.Builder) = DataSet.builder(source).apply { points.forEach { a(it.a()) } }.b()
        // Two heart-rate points 90 s apart, at 72 and 75 bpm; the point without a value lacks the
        // type's field, so its insert task fails with an IllegalArgumentException.
        val good = dataSet(
            DataPoint.builder(source).f(at, TimeUnit.MILLISECONDS).c(m3.c_2.r, 72f),
            DataPoint.builder(source).f(at + 90_000, TimeUnit.MILLISECONDS).c(m3.c_2.r, 75f),
        )
        val withoutValue = dataSet(DataPoint.builder(source).f(at, TimeUnit.MILLISECONDS))

        val handlers = listOf<Pair<(Continuation<Result<String>>) -> (Void?) -> Unit, (Continuation<Result<String>>) -> OnFailureListener>>(
            ::BloodPressureInsertSuccess to ::BloodPressureInsertFailure,
            ::GlucoseInsertSuccess to ::GlucoseInsertFailure,
            ::GlucoseInsertSuccessB to ::GlucoseInsertFailureB,
            ::HeartRateInsertSuccess to ::HeartRateInsertFailure,
            ::HeightInsertSuccess to ::HeightInsertFailure,
        )
        for ((success, failure) in handlers) {
            for ((dataSet, expected) in listOf(good to "OK", withoutValue to "NG")) {
                ShadowLog.clear()
                val answer = await<String> { answer ->
                    val waiting = Continuation<Result<String>>(EmptyCoroutineContext) { answer(it.getOrThrow().getOrThrow()) }
                    history.s(dataSet).addOnSuccessListener(success(waiting)).addOnFailureListener(failure(waiting))
                }
                assertEquals(expected, answer)
                // An NG answer must come with an IllegalArgumentException logged under HELPO, and
                // an OK answer with none.
                assertEquals(expected == "NG", ShadowLog.getLogsForTag("HELPO").any { it.throwable is IllegalArgumentException })
            }
        }

        val request = n3.b_2.a_2().f(DataType.t).g(at, at + 3_600_000, TimeUnit.MILLISECONDS).d()
        val bpm = await<Map<Long, Double>> { answer -> history.t(request).addOnSuccessListener(HeartRateReadCallback(LinkedHashMap(), answer)) }
        // The callback keys each point by epoch seconds, at/1000 and at/1000 + 90 for the two
        // points, and gives the bpm as a Double.
        assertEquals(mapOf(at / 1000 to 72.0, at / 1000 + 90 to 75.0), bpm)
    }
}
