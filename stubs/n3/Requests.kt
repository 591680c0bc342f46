// Stand-in for Google Fit's read, session read and delete requests (see README), under the minified
// names the code calls. Times are kept in millis.
package n3

import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

/** Read request: types (or one source's stream) to aggregate into buckets, types to read raw. */
class b_2(
    internal val aggregates: List<Pair<DataType, m3.a_2?>>,
    internal val rawTypes: List<DataType>,
    internal val bucketMillis: Long,
    internal val startMillis: Long,
    internal val endMillis: Long,
) {
    class a_2 {
        private val aggregates = ArrayList<Pair<DataType, m3.a_2?>>()
        private val rawTypes = ArrayList<DataType>()
        private var bucketMillis = 0L
        private var startMillis = 0L
        private var endMillis = 0L

        fun a(type: DataType) = apply { aggregates.add(type to null) }

        fun b(source: m3.a_2) = apply { aggregates.add(source.dataType to source) }

        fun f(type: DataType) = apply { rawTypes.add(type) }

        fun c(size: Int, unit: TimeUnit) = apply { bucketMillis = unit.toMillis(size.toLong()) }

        /** Asks the server: the store is the only one here, so nothing changes. */
        fun e() = this

        fun g(start: Long, end: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }

        fun d() = b_2(aggregates, rawTypes, bucketMillis, startMillis, endMillis)
    }
}

/** Session read request: the sleep sessions of a time range. */
class d_2(internal val startMillis: Long, internal val endMillis: Long) {
    class a_2 {
        private var startMillis = 0L
        private var endMillis = 0L

        fun g(start: Long, end: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }

        /** Server queries, all apps and sleep sessions: what the store gives anyway. */
        fun b() = this

        fun f() = this

        fun d() = this

        fun a() = d_2(startMillis, endMillis)
    }
}

/** Delete request: the points of the listed types within a time range. */
class a_2(internal val types: Set<DataType>, internal val startMillis: Long, internal val endMillis: Long) {
    class a_3 {
        private val types = LinkedHashSet<DataType>()
        private var startMillis = 0L
        private var endMillis = 0L

        fun c(start: Long, end: Long, unit: TimeUnit) = apply {
            startMillis = unit.toMillis(start)
            endMillis = unit.toMillis(end)
        }

        fun a(type: DataType) = apply { types.add(type) }

        fun b() = a_2(types, startMillis, endMillis)
    }
}
