// Stand-in for Google Fit's clients and its server (see README), under the minified names the code
// calls: one in-memory store for the process does the work; failures come back through the task.
package l3

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The entry point: the history and sessions clients of an account. */
object c_2 {
    /**
     * Context and account are ignored, so every client works on the one process-wide store; Google
     * Fit keeps each account's data apart.
     */
    fun b(context: Context, account: GoogleSignInAccount) = HistoryClient()

    fun c(context: Context, account: GoogleSignInAccount) = SessionsClient()
}

/** Fitness options: the types an app asks access to. Nothing checks them. */
class d_2 {
    class b {
        fun b(access: Int) = this

        fun c(type: DataType) = this

        fun e() = d_2()
    }
}

class HistoryClient {
    fun t(request: n3.b_2): Task<DataReadResponse> = task { FitnessStore.read(request) }

    fun s(dataSet: DataSet): Task<Void?> = task { FitnessStore.insert(dataSet); null }

    fun r(request: n3.a_2): Task<Void?> = task { FitnessStore.delete(request); null }
}

class SessionsClient {
    fun s(request: n3.d_2): Task<o3.c_2> = task { FitnessStore.sessions(request) }
}

/**
 * The work runs at once on the calling thread, and the task is already complete when returned;
 * Google Fit's tasks complete later, once the service answers.
 */
private fun <T> task(work: () -> T): Task<T> = try {
    Tasks.forResult(work())
} catch (e: Exception) {
    Tasks.forException(e)
}

internal object FitnessStore {
    private val points = ArrayList<DataPoint>()

    @Synchronized
    fun insert(dataSet: DataSet) {
        for (point in dataSet.dataPoints) {
            for (field in point.dataType.fields) {
                require(point.has(field)) { "${point.dataType} point without $field" }
            }
        }
        points.addAll(dataSet.dataPoints)
    }

    @Synchronized
    fun delete(request: n3.a_2) {
        checkRange(request.startMillis, request.endMillis)
        points.removeAll(request.types.flatMap { find(it, null, request.startMillis, request.endMillis) }.toSet())
    }

    @Synchronized
    fun sessions(request: n3.d_2): o3.c_2 {
        checkRange(request.startMillis, request.endMillis)
        val segments = find(DataType.TYPE_SLEEP_SEGMENT, null, request.startMillis, request.endMillis)
        return o3.c_2(segments.map { o3.Session(it.startMillis, it.endMillis) })
    }

    @Synchronized
    fun read(request: n3.b_2): DataReadResponse {
        checkRange(request.startMillis, request.endMillis)
        val dataSets = request.rawTypes.map { DataSet(it, find(it, null, request.startMillis, request.endMillis)) }
        val buckets = ArrayList<DataReadResponse.Bucket>()
        if (request.aggregates.isNotEmpty()) {
            require(request.bucketMillis > 0) { "bucket size ${request.bucketMillis} ms" }
            var from = request.startMillis
            while (from < request.endMillis) {
                val to = minOf(from + request.bucketMillis, request.endMillis)
                val sets = request.aggregates.mapNotNull { (type, source) -> aggregate(type, source, from, to) }
                buckets.add(DataReadResponse.Bucket(from, sets))
                from = to
            }
        }
        return DataReadResponse(dataSets, buckets)
    }

    private fun checkRange(startMillis: Long, endMillis: Long) =
        require(startMillis <= endMillis) { "time range ends before it starts" }

    private fun find(type: DataType, source: m3.a_2?, from: Long, to: Long) = points.filter {
        it.dataType == type && (source == null || it.originalDataSource == source) && it.startMillis in from until to
    }

    /** One point over the bucket: heart rate gives average, max and min, the other types their sums. */
    private fun aggregate(type: DataType, source: m3.a_2?, from: Long, to: Long): DataSet? {
        val found = find(type, source, from, to)
        if (found.isEmpty()) return null
        val resultType = if (type == DataType.t) DataType.V else type
        val values = if (resultType == DataType.V) {
            val bpm = found.map { it.getValue(type.fields[0]).toFloat() }
            resultType.fields.zip(listOf(bpm.average().toFloat(), bpm.max(), bpm.min())).toMap()
        } else {
            type.fields.associateWith { field -> sum(found.map { it.getValue(field) }) }
        }
        val resultSource = m3.a_2(resultType, "com.google.android.gms", 1, "aggregated")
        return DataSet(resultType, listOf(DataPoint(resultSource, from, to, values)))
    }

    private fun sum(values: List<Number>): Number =
        if (values.all { it is Int }) values.sumOf { it.toInt() } else values.sumOf { it.toDouble() }.toFloat()
}
