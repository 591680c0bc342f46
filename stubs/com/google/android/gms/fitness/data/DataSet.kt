// Stand-in for Google Fit's DataSet and DataPoint (see README), under the member names the code calls.
package com.google.android.gms.fitness.data

import m3.a_2
import m3.c_2
import java.util.concurrent.TimeUnit

class DataSet(val dataType: DataType, val dataPoints: List<DataPoint>) {
    fun g() = dataPoints

    class Builder(private val source: a_2) {
        private val points = ArrayList<DataPoint>()

        fun a(point: DataPoint) = apply { points.add(point) }

        fun b() = DataSet(source.dataType, points)
    }

    companion object {
        fun builder(source: a_2) = Builder(source)
    }
}

/** A value at one instant, or over an interval, with a number for each field of its type. */
class DataPoint(
    val originalDataSource: a_2,
    internal val startMillis: Long,
    internal val endMillis: Long,
    private val values: Map<c_2, Number>,
) {
    val dataType = originalDataSource.dataType

    fun g() = dataType

    fun getStartTime(unit: TimeUnit) = unit.convert(startMillis, TimeUnit.MILLISECONDS)

    /** The point's time: its end, which is its start for a point at one instant. */
    fun j(unit: TimeUnit) = unit.convert(endMillis, TimeUnit.MILLISECONDS)

    fun getValue(field: c_2): Number = values.getValue(field)

    internal fun has(field: c_2) = field in values

    class Builder(private val source: a_2) {
        private var startMillis = 0L
        private var endMillis = 0L
        private val values = LinkedHashMap<c_2, Number>()

        fun f(time: Long, unit: TimeUnit) = e(time, time, unit)

        fun e(start: Long, end: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }

        fun c(field: c_2, value: Float) = apply { values[field] = value }

        fun d(field: c_2, value: Int) = apply { values[field] = value }

        fun a() = DataPoint(source, startMillis, endMillis, values)
    }

    companion object {
        fun builder(source: a_2) = Builder(source)
    }
}
