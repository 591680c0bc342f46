/*
 * Fills a date range with random daily samples through FitnessManager and signals completion
 * through the passed-in continuation rather than a return value.
 */
package com.privarix.push

import android.content.Context
import logging.AppLogger
import java.util.Calendar
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.random.Random

// Advances startCal day by day up to endCal, inserting one random sample of each data type per day,
// then resumes the continuation with "OK".
suspend fun insertMonthlyData(
    manager: FitnessManager,
    context: Context,
    startCal: Calendar,
    endCal: Calendar,
    continuation: Continuation<Result<String>>
) {
    // day aliases startCal, so the caller's Calendar is advanced in place and ends up past endCal.
    val day = startCal
    // The range includes endCal: equal start and end give one day, and a start after the end gives
    // none.
    while (day.compareTo(endCal) <= 0) {
        val dayTs = day.timeInMillis
        try {
            // nextInt(n) yields 0..n-1, so the two values fall in 60–89 and 100–149.
            manager.insertBloodPressureData(context, dayTs, 60f + Random.nextInt(30), 100f + Random.nextInt(50))
            // nextDouble(0.5) is in [0, 0.5), so the value ranges from 36.5 to just under 37.0.
            manager.insertTemperatureData(context, dayTs, 36.5f + Random.nextDouble(0.5).toFloat())
            manager.insertHeartRateBPMData(context, dayTs, 70f + Random.nextInt(5))
            manager.insertBloodGlucoseData(context, dayTs, 80f + Random.nextInt(20))
            manager.insertHeightData(context, dayTs, 1.67f + Random.nextDouble(0.05).toFloat())
            manager.insertWeightData(context, dayTs, 64f + Random.nextDouble(3.0).toFloat())
            // The value ranges from 25,200,000 to 32,399,999.
            manager.insertSleepData(context, dayTs, 25200000 + Random.nextInt(7200000))
        } catch (e: Exception) {
            // An exception skips the rest of that day's inserts, and the loop goes on to the next
            // day.
            AppLogger.error("HELPO", e.toString())
        }
        day.add(Calendar.DAY_OF_MONTH, 1)
    }
    // Resumes with "OK" no matter how many days failed.
    continuation.resume(Result.success("OK"))
}
