// Stand-in for Google Fit's DataSource, Field, HealthDataTypes and HealthFields (see README), under the
// minified names the code calls.
package m3

import android.content.Context
import com.google.android.gms.fitness.data.DataType

/** A data source: the stream that points come from. Two sources with the same parts are one stream. */
data class a_2(val dataType: DataType, val appPackage: String?, val type: Int, val streamName: String) {
    class a_3 {
        private lateinit var dataType: DataType
        private var appPackage: String? = null
        private var type = 0
        private var streamName = ""

        fun b(context: Context) = c(context.packageName)

        fun c(appPackage: String) = apply { this.appPackage = appPackage }

        fun d(dataType: DataType) = apply { this.dataType = dataType }

        /** 0 raw, 1 derived. */
        fun g(type: Int) = apply { this.type = type }

        fun f(streamName: String) = apply { this.streamName = streamName }

        fun a() = a_2(dataType, appPackage, type, streamName)
    }
}

/** A field of a data type. */
class c_2(val name: String) {
    fun e() = name

    override fun toString() = name

    companion object {
        val G = c_2("calories")
        val n = c_2("duration")
        val x = c_2("distance")
        val r = c_2("bpm")
        val y = c_2("height")
        val z = c_2("weight")
        val j = c_2("sleep_segment_type")
    }
}

/** Health data types. */
object d_2 {
    val a = DataType("com.google.blood_pressure", listOf(e_2.e, e_2.a))
    val b = DataType("com.google.blood_glucose", listOf(e_2.k))
    val d = DataType("com.google.body.temperature", listOf(e_2.z))
}

/** Health fields. */
object e_2 {
    val e = c_2("blood_pressure_systolic")
    val a = c_2("blood_pressure_diastolic")
    val k = c_2("blood_glucose_level")
    val z = c_2("body_temperature")
}
