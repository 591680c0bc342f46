/*
 * Copies heart rate points from a fitness read response into the map it was given, keyed by start
 * time in seconds, then passes that same map to onRead. The map is mutated in place and never
 * cleared, so entries from earlier responses stay in it.
 */
package com.privarix.push

import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.result.DataReadResponse
import logging.AppLogger
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

class HeartRateReadCallback(
    internal val heartRateData: LinkedHashMap<Long, Double>,
    internal val onRead: (LinkedHashMap<Long, Double>) -> Unit
) : (DataReadResponse) -> Unit {
    fun handleResponse(response: DataReadResponse) {
        try {
            val dataSet = response.getDataSet(DataType.TYPE_HEART_RATE_BPM)

            dataSet.dataPoints.forEach { dataPoint ->
                dataPoint.dataType.fields.forEach { field ->
                    val value = dataPoint.getValue(field)
                    val startTime = dataPoint.getStartTime(TimeUnit.SECONDS)
                    // A value that does not parse as a number is stored as 0.0.
                    val heartRateValue = value.toString().toDoubleOrNull() ?: 0.0
                    // Points that share a start second overwrite each other, and if a point has
                    // several fields, the last field's value is kept.
                    heartRateData[startTime] = heartRateValue
                }
            }
            onRead(heartRateData)
        } catch (e: Exception) {
            // Any exception, whether from reading or from onRead, is logged as a warning and not
            // rethrown; onRead is skipped if reading fails.
            AppLogger.warn("HELPO", e.toString())
        }
    }

    override fun invoke(response: DataReadResponse) = handleResponse(response)
}
