// Stand-in for Google Fit's read and session read responses (see README), under the minified names
// the code calls.
package o3

import java.util.concurrent.TimeUnit

typealias a_2 = com.google.android.gms.fitness.result.DataReadResponse

/** Session read response. */
class c_2(val sessions: List<Session>) {
    fun d() = sessions
}

class Session(private val startMillis: Long, private val endMillis: Long) {
    fun getStartTime(unit: TimeUnit) = unit.convert(startMillis, TimeUnit.MILLISECONDS)

    fun getEndTime(unit: TimeUnit) = unit.convert(endMillis, TimeUnit.MILLISECONDS)

    fun j(unit: TimeUnit) = getStartTime(unit)

    fun g(unit: TimeUnit) = getEndTime(unit)
}
