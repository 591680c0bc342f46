/*
 * Reads fitness records for a Google account and turns them into timestamp-keyed maps or sums, and
 * writes weight, height and sample health records. The public read methods follow one path: reject
 * null start or end strings, parse them to epoch millis with DateUtils, build fitness options and
 * an account, send a request, and report through the callback from the task's success or failure
 * listener. Bad input gives an empty map, -1.0 or "NG". The insert methods are suspend functions
 * that wait inside suspendCoroutine until a listener resumes them, so callers that loop over them
 * write one record at a time. DataTypePair, chosen by getDataTypePairByName, decides which data
 * types the read methods query.
 */
package com.privarix.push

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import logging.AppLogger
import m3.c_2
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.random.Random

/**
 * FitnessManager has no properties. Each call makes its own account, request and result map, so
 * concurrent calls share nothing except caller-supplied maps or refs passed into the nested
 * callback classes.
 */
class FitnessManager {
    /**
     * Writes every weight entry, then every height entry, each awaited before the next because the
     * insert functions suspend until a listener fires. Each item must be a map with a "dateTime"
     * string in yyyyMMddHHmmss form and a Double under "value". An Int 70 fails the cast where
     * 70.0 passes, and the call reports "NG". Entries written before the failing one stay written.
     * The Result returned by each insert is not inspected, so only a thrown exception turns the
     * outcome into "NG". The inserts go through manager, not this instance.
     */
    suspend fun writeHealthData(
        writeWeight: List<Any>?,
        manager: FitnessManager,
        context: Context,
        writeHeight: List<Any>?,
        callback: (String) -> Unit
    ) {
        try {
            // A null list is skipped, and an empty list writes nothing, so both lists null still
            // ends in "OK".
            if (writeWeight != null) {
                for (item in writeWeight) {
                    // Only the Map type is checked at runtime. A non-map item throws
                    // ClassCastException, which the catch below turns into "NG".
                    item as Map<String, Any>
                    val date = item["dateTime"] as String
                    val weight = item["value"] as Double
                    // A null from toTimestamp makes !! throw NullPointerException, which also ends
                    // in "NG".
                    val timestampMillis = DateUtils.toTimestamp(date, "yyyyMMddHHmmss")!!
                    manager.insertWeightData(context, timestampMillis, weight.toFloat())
                }
            }
            if (writeHeight != null) {
                for (item in writeHeight) {
                    item as Map<String, Any>
                    val date = item["dateTime"] as String
                    val height = item["value"] as Double
                    val timestampMillis = DateUtils.toTimestamp(date, "yyyyMMddHHmmss")!!
                    manager.insertHeightData(context, timestampMillis, height.toFloat())
                }
            }
            // Reached only after both lists were processed without an exception.
            callback("OK")
        } catch (e: Exception) {
            callback("NG")
        }
    }

    /**
     * Writes the sample records for start to end and only then emits "OK", because
     * insertRawHealthDataForMonth suspends until its day loop has finished. Exceptions are not
     * caught here and reach the flow's collector.
     */
    suspend fun collectTestData(
        flowCollector: FlowCollector<String>,
        manager: FitnessManager,
        context: Context,
        start: Calendar,
        end: Calendar,
    ) {
        manager.insertRawHealthDataForMonth(context, start, end)
        flowCollector.emit("OK")
    }

    /**
     * Logs the error and resumes the waiting coroutine with an "NG" value instead of an exception,
     * so the caller carries on. A continuation can be resumed only once, so each instance must be
     * attached to a single task.
     */
    private class TemperatureInsertFailure(val continuation: Continuation<Result<String>>) : OnFailureListener {
        override fun onFailure(e: Exception) {
            AppLogger.error("HELPO", "Failed to insert Temperature data." , e)
            continuation.resumeWith(Result.success(Result.success("NG")))
        }
    }
    /**
     * Success counterpart of TemperatureInsertFailure. It resumes the same kind of continuation
     * with "OK" and carries the same one-task rule.
     */
    private class TemperatureInsertSuccess(val continuation: Continuation<Result<String>>) : Function1<Void?, Unit> {
        override fun invoke(result: Void?) {
            AppLogger.debug("HELPO", "Blood Temperature data inserted.")
            continuation.resumeWith(Result.success(Result.success("OK")))
        }
    }

    /**
     * Same shape as the temperature failure listener, with its own log message. It resumes with
     * "NG".
     */
    private class WeightInsertFailure(val continuation: Continuation<Result<String>>) : OnFailureListener {
        override fun onFailure(e: Exception) {
            AppLogger.error("HELPO", "Failed to insert Weight data." , e)
            continuation.resumeWith(Result.success(Result.success("NG")))
        }
    }
    /**
     * Resumes with "OK" once the weight write succeeds. Only one of this listener and
     * WeightInsertFailure may resume a given continuation.
     */
    private class WeightInsertSuccess(val continuation: Continuation<Result<String>>) : Function1<Void?, Unit> {
        override fun invoke(result: Void?) {
            AppLogger.debug("HELPO", "Weight data inserted.")
            continuation.resumeWith(Result.success(Result.success("OK")))
        }
    }

    /**
     * Ignores the Void result and reports "OK" after logging.
     */
    private class HealthDeleteCallback(val callback: (String) -> Unit) : Function1<Void?, Unit> {
        override fun invoke(result: Void?) {
            AppLogger.info("HELPO", "Health data deleted.")
            callback("OK")
        }
    }

    /**
     * Distributes a response's data points into the three caller-supplied maps, keyed by the value
     * computed with TimeUnit.SECONDS. It then stores those maps in result under "Distance",
     * "MoveTime" and "ActiveEnergy" and hands result to callback. The maps belong to the caller,
     * so reusing them across responses accumulates entries.
     */
    private class ActivityReadCallback(
        val callback: (LinkedHashMap<String, LinkedHashMap<Long, Double>>) -> Unit,
        val result: LinkedHashMap<String, LinkedHashMap<Long, Double>>,
        val activeEnergy: LinkedHashMap<Long, Double>,
        val moveTime: LinkedHashMap<Long, Double>,
        val distance: LinkedHashMap<Long, Double>,
    ) : Function1<o3.a_2, Unit> {
        override fun invoke(response: o3.a_2) {
            collectActivityData(response)
        }

        /**
         * Data sets from all buckets are gathered into one list first, so bucket boundaries do not
         * affect which map a point lands in.
         */
        private fun collectActivityData(response: o3.a_2) {
            val dataSets = ArrayList<DataSet>()
            for (fitnessBucket in response.c()) {
                dataSets.addAll(fitnessBucket.dataSets)
            }

            for (dataSet in dataSets) {
                for (dataPoint in dataSet.g()) {
                    // Two points with the same seconds key overwrite each other, and the later one
                    // wins.
                    val timeStamp = dataPoint.j(TimeUnit.SECONDS)
                    val type = dataPoint.g()

                    // Each point goes into at most one map, chosen by its type. Points of any
                    // other type are ignored.
                    if (type == DataType.p) {
                        // The value's text is parsed leniently: "12.5" gives 12.5, while text that
                        // is not a number gives 0.0 instead of throwing.
                        val value = dataPoint.getValue(c_2.G).toString().toDoubleOrNull()
                        activeEnergy[timeStamp] = value ?: 0.0
                    } else if (type == DataType.K) {
                        val value = dataPoint.getValue(c_2.n).toString().toDoubleOrNull()
                        moveTime[timeStamp] = value ?: 0.0
                    } else if (type == DataType.x) {
                        val value = dataPoint.getValue(c_2.x).toString().toDoubleOrNull()
                        distance[timeStamp] = value ?: 0.0
                    }
                }
                // These assignments run once per data set. When the response has no data sets they
                // never run, and result is passed on as it was received.
                result["Distance"] = distance
                result["MoveTime"] = moveTime
                result["ActiveEnergy"] = activeEnergy
            }
            return callback(result)
        }
    }

    /**
     * Adds the first field of every data point into the shared DoubleRef, which the caller can
     * also read, then reports the total. The sum starts from whatever element already holds rather
     * than from zero.
     */
    private class DistanceSumCallback(
        val distance: kotlin.jvm.internal.Ref.DoubleRef,
        val callback: (Double) -> Unit,
        val dataTypes: DataTypePair,
        ) : Function1<o3.a_2, Unit> {
        override fun invoke(response: o3.a_2) {
            sumValues(response)
        }

        private fun sumValues(response: o3.a_2) {
            val dataSets = ArrayList<DataSet>()
            for (fitnessBucket in response.c()) {
                dataSets.addAll(fitnessBucket.dataSets)
            }

            for (dataSet in dataSets) {
                for (dataPoint in dataSet.g()) {
                    // Manually entered values are skipped for this data type
                    if (dataTypes.sigleType == DataType.k &&
                        dataPoint.originalDataSource.streamName.contains("user_input")) continue
                    // Only the first entry of the field list is summed. An empty list throws an
                    // index exception.
                    val fields = dataPoint.g().e()
                    val value = dataPoint.getValue(fields[0]).toString().toDoubleOrNull()
                    // Example: points with 1.5 and 2.0, added to an element that starts at 0.0,
                    // leave 3.5. A non-numeric value adds 0.0.
                    distance.element += value ?: 0.0
                }
            }
            // A total of zero is reported as -1
            if (distance.element == 0.0) {
                // The ref itself is overwritten. A later call that reuses it starts from -1.0.
                distance.element = -1.0
            }
            return callback(distance.element)
        }
    }

    /**
     * Builds a fresh map per response from session start to session length, both in seconds.
     * Example: start 1000 and end 1300 gives 1000 → 300. Two sessions with the same start keep
     * only the later one.
     */
    private class SessionReadCallback(
        val callback: (LinkedHashMap<Long, Long>) -> Unit,
    ) : Function1<o3.c_2, Unit> {
        override fun invoke(response: o3.c_2) {
            collectSessions(response)
        }

        private fun collectSessions(response: o3.c_2) {
            val result = LinkedHashMap<Long, Long>()
            for (session in response.d()) {
                val start = session.j(TimeUnit.SECONDS)
                val end = session.g(TimeUnit.SECONDS)
                result[start] = end - start
            }
            return callback(result)
        }
    }

    /**
     * Turns every data point into one Int keyed by its seconds timestamp. It skips user_input
     * points when sigleType equals DataType.k, as the loop's own comment says.
     */
    private class IntegerDataReadCallback(
        val callback: (LinkedHashMap<Long, Int>) -> Unit,
        val dataTypes: DataTypePair,
    ) : Function1<o3.a_2, Unit> {
        override fun invoke(response: o3.a_2) {
            collectIntegerData(response)
        }

        private fun collectIntegerData(response: o3.a_2) {
            val result = LinkedHashMap<Long, Int>()
            val dataSets = ArrayList<DataSet>()
            for (fitnessBucket in response.c()) {
                dataSets.addAll(fitnessBucket.dataSets)
            }

            for (dataSet in dataSets) {
                for (dataPoint in dataSet.g()) {
                    // Manually entered values are skipped for this data type
                    if (dataTypes.sigleType == DataType.k &&
                        dataPoint.originalDataSource.streamName.contains("user_input")) continue

                    val timeStamp = dataPoint.j(TimeUnit.SECONDS)
                    // Parsing is strict for integers: "12" gives 12, but "12.7" has no Int form
                    // and becomes 0. When timestamps repeat, the later point overwrites the
                    // earlier one.
                    result[timeStamp] = dataPoint.getValue(dataPoint.g().e()[0])
                        .toString().toIntOrNull() ?: 0
                }
            }
            return callback(result)
        }
    }
    /**
     * Fills the caller's data map with, for each point's seconds timestamp, only the fields whose
     * name is "min" or "max". The same map object is what callback receives.
     */
    private class MinMaxReadCallback(
        val data: LinkedHashMap<Long, LinkedHashMap<String, Double>>,
        val callback: (LinkedHashMap<Long, LinkedHashMap<String, Double>>) -> Unit,
    ) : Function1<o3.a_2, Unit> {
        override fun invoke(response: o3.a_2) {
            collectMinMax(response)
        }
        private fun collectMinMax(response: o3.a_2) {
            // Any exception while reading the response is logged at debug level. The entries
            // collected up to that point are still delivered.
            try {
                val dataSets = ArrayList<DataSet>()
                for (fitnessBucket in response.c()) {
                    dataSets.addAll(fitnessBucket.dataSets)
                }

                for (dataSet in dataSets) {
                    for (dataPoint in dataSet.g()) {
                        val timeStamp = dataPoint.j(TimeUnit.SECONDS)
                        val value = LinkedHashMap<String, Double>()
                        for (field in dataPoint.g().e()) {
                            val name = field.e()
                            // Other fields are skipped. A point with neither name still gets an
                            // entry, holding an empty inner map.
                            if (name != "min" && name != "max") continue
                            val text = dataPoint.getValue(field).toString()
                            value[name] = text.toDoubleOrNull() ?: 0.0
                        }
                        data[timeStamp] = value
                    }
                }
                return callback(data)
            } catch (e: Exception) {
                AppLogger.debug("HELPO",e.toString())
            }
            // Reached only after an exception inside the try block. The callback then gets the
            // partly filled map.
            return callback(data)
        }
    }

    /**
     * Adapts a plain Kotlin function to OnSuccessListener and passes the success value through
     * unchanged, null included.
     */
    private class CallbackAdapter(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
        override fun onSuccess(value: Any?) {
            function(value)
        }
    }


    /**
     * Builds the bucketed read request used by readAggregateValue (one multi-day bucket) and
     * readDataByTypeMap (hourly buckets). Step counts use a dedicated data source. Every other
     * type is requested by its aggregateType. The bucket size, its unit (days unless given) and
     * the millisecond range are then applied to whichever builder was chosen.
     */
    private fun buildReadRequest(
        dataTypes: DataTypePair,
        startMillis: Long,
        endMillis: Long,
        bucketSize: Int,
        unit: TimeUnit = TimeUnit.DAYS
    ): n3.b_2 {
        // Steps are aggregated from the platform's "estimated_steps" stream
        val builder = if (dataTypes.sigleType == DataType.TYPE_STEP_COUNT_DELTA) {
            // The match is by equality on sigleType, which getDataTypePairByName sets for both
            // "getSteps" and "getStepsByHour".
            val source = m3.a_2.a_3()
                .c("com.google.android.gms")
                .d(dataTypes.sigleType)
                .g(1)
                .f("estimated_steps")
                .a()
            n3.b_2.a_2().b(source)
        } else {
            n3.b_2.a_2().a(dataTypes.aggregateType)
        }
        return builder.c(bucketSize, unit).g(startMillis, endMillis, TimeUnit.MILLISECONDS).d()
    }

    /**
     * Only the millisecond range is taken from the arguments. The remaining chained calls take no
     * input.
     */
    private fun buildSessionReadRequest(startMillis: Long, endMillis: Long): n3.d_2 {
        return n3.d_2.a_2().g(startMillis, endMillis, TimeUnit.MILLISECONDS).b().f().d().a()
    }

    /**
     * Sums every value of aggregateType over the range and reports it once. The result is -1.0 for
     * null or unparsable times, a null day count, or a failed request. A successful read with no
     * data reports 0.0, which lets the caller tell "nothing recorded" from an error.
     */
    fun readAggregateValue(startTime: String?, endTime: String?, dataTypes: DataTypePair, context: Context, callback: (Double) -> Unit) {
        if (startTime == null || endTime == null) {
            callback(-1.0)
            return
        }
        val startEpoch = DateUtils.parseToMillis(startTime)
        val endEpoch = DateUtils.parseToMillis(endTime)
        if (startEpoch == null || endEpoch == null) {
            callback(-1.0)
            return
        }

        // The run block reports -1.0 and leaves the method when daysBetween returns null.
        val dateRange = DateUtils.daysBetween(startTime, endTime) ?: run {
            callback(-1.0)
            return
        }

        // Access is requested only for sigleType. GoogleSignIn.getAccountForExtension supplies an
        // account for these options.
        val fitnessOptions = l3.d_2.b()
            .c(dataTypes.sigleType)
            .e()
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        // One bucket covering the whole range
        val readRequest = buildReadRequest(dataTypes, startEpoch, endEpoch, dateRange + 1)
        // Captured by the success listener and starts at 0.0 on every call, so repeated calls do
        // not add up.
        var totalSum = 0.0

        l3.c_2.b(context, account)
            .t(readRequest)
            .addOnFailureListener { error ->
                AppLogger.log("HELPO", "error: $error")
                // Only one of the two listeners runs for a request, so callback is invoked exactly
                // once per request.
                callback(-1.0)
            }
            .addOnSuccessListener { response ->
                for (bucket in response.buckets) {
                    // A bucket without a data set of aggregateType gives null from getDataSet and
                    // is skipped.
                    val dataSet = bucket.getDataSet(dataTypes.aggregateType) ?: continue
                    for (point in dataSet.dataPoints) {
                        for (field in point.dataType.fields) {
                            totalSum += point.getValue(field).toString().toDouble()
                        }
                    }
                }
                callback(totalSum)
            }
    }

    /**
     * Returns, per bucket, a map from field name to value, keyed by the bucket's start in millis.
     * Any missing argument, unparsable time or unknown unit yields an empty map without sending a
     * request.
     */
    fun readBucketedData(startTime: String?, endTime: String?, bucketSize: Int?, bucketUnit: String?, context: Context, callback: (LinkedHashMap<Long, LinkedHashMap<String, Double>>) -> Unit) {
        if (startTime == null || endTime == null || bucketSize == null || bucketUnit == null) {
            callback(linkedMapOf())
            return
        }
        val startEpoch = DateUtils.parseToMillis(startTime)
        val endEpoch = DateUtils.parseToMillis(endTime)
        if (startEpoch == null || endEpoch == null) {
            callback(linkedMapOf())
            return
        }

        // The match is exact and case-sensitive: "DAY" selects days, but "day" or "WEEK" returns
        // an empty map.
        val unit = when (bucketUnit) {
            "MINUTE" -> TimeUnit.MINUTES
            "HOUR" -> TimeUnit.HOURS
            "DAY" -> TimeUnit.DAYS
            else -> {
                callback(linkedMapOf())
                return
            }
        }

        val fitnessOptions = l3.d_2.b()
            .c(DataType.V)
            .e()
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        val readRequest = n3.b_2.a_2()
            .a(DataType.t)
            .c(bucketSize, unit)
            .e()
            .g(startEpoch, endEpoch, TimeUnit.MILLISECONDS)
            .d()
        // Created before the request, so the failure listener hands back this still-empty map,
        // which looks the same as a range with no buckets.
        val result = linkedMapOf<Long, LinkedHashMap<String, Double>>()

        l3.c_2.b(context, account)
            .t(readRequest)
            .addOnFailureListener { error ->
                callback(result)
            }
            .addOnSuccessListener { response ->
                for (bucket in response.buckets) {
                    val values = linkedMapOf<String, Double>()
                    for (dataSet in bucket.dataSets) {
                        for (point in dataSet.dataPoints) {
                            for (field in point.dataType.fields) {
                                values[field.name] = point.getValue(field).toString().toDouble()
                            }
                        }
                    }
                    // Every bucket gets an entry even when it holds no points, in which case its
                    // inner map is empty. A field name appearing in several points keeps the last
                    // value.
                    result[bucket.getStartTime(TimeUnit.MILLISECONDS)] = values
                }
                callback(result)
            }
    }

    /**
     * Reads individual points of DataType.t without buckets and maps each point's start time in
     * millis to its value. Bad input and a failed request both give an empty map.
     */
    fun readStepHistory(startTime: String?, endTime: String?, context: Context, callback: (LinkedHashMap<Long, Double>) -> Unit) {
        if (startTime == null || endTime == null) {
            callback(linkedMapOf())
            return
        }
        val startEpoch = DateUtils.parseToMillis(startTime)
        val endEpoch = DateUtils.parseToMillis(endTime)
        if (startEpoch == null || endEpoch == null) {
            callback(linkedMapOf())
            return
        }

        val fitnessOptions = l3.d_2.b()
            .c(DataType.t)
            .e()
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)
        val result = linkedMapOf<Long, Double>()

        val readRequest = n3.b_2.a_2()
            .f(DataType.t)
            .e()
            .g(startEpoch, endEpoch, TimeUnit.MILLISECONDS)
            .d()

        l3.c_2.b(context, account)
            .t(readRequest)
            .addOnFailureListener { error ->
                callback(result)
            }
            .addOnSuccessListener { response ->
                for (dataSet in response.dataSets) {
                    for (point in dataSet.dataPoints) {
                        for (field in point.dataType.fields) {
                            // With several fields per point, each overwrites the same key and the
                            // last field wins. Points sharing a start time also overwrite each
                            // other.
                            result[point.getStartTime(TimeUnit.MILLISECONDS)] = point.getValue(field).toString().toDouble()
                        }
                    }
                }
                callback(result)
            }
    }

    /**
     * Reports one Int per hourly bucket, keyed by the bucket's start in millis. Values are
     * truncated rather than rounded: 12.9 becomes 12. Bad input and a failed request both give an
     * empty map.
     */
    fun readDataByTypeMap(
        startTime: String?,
        endTime: String?,
        dataTypes: DataTypePair,
        context: Context,
        callback: (LinkedHashMap<Long, Int>) -> Unit
    ) {
        if (startTime == null || endTime == null) {
            callback(linkedMapOf())
            return
        }
        val startEpoch = DateUtils.parseToMillis(startTime)
        val endEpoch = DateUtils.parseToMillis(endTime)
        if (startEpoch == null || endEpoch == null) {
            callback(linkedMapOf())
            return
        }

        val fitnessOptions = l3.d_2.b()
            .c(dataTypes.sigleType)
            .e()
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        // For step counts this goes through the estimated_steps source chosen in buildReadRequest.
        val readRequest = buildReadRequest(dataTypes, startEpoch, endEpoch, 1, TimeUnit.HOURS)

        l3.c_2.b(context, account)
            .t(readRequest)
            .addOnFailureListener { error ->
                callback(linkedMapOf())
            }
            .addOnSuccessListener { response ->
                val result = linkedMapOf<Long, Int>()
                for (bucket in response.buckets) {
                    val dataSet = bucket.getDataSet(dataTypes.aggregateType) ?: continue
                    for (point in dataSet.dataPoints) {
                        for (field in point.dataType.fields) {
                            // Several points or fields inside one bucket share the bucket's key,
                            // so the last one written is kept.
                            result[bucket.getStartTime(TimeUnit.MILLISECONDS)] = point.getValue(field).toString().toDouble().toInt()
                        }
                    }
                }
                callback(result)
            }
    }

    /**
     * Maps each session's start in millis to its duration in millis. Example: an eight-hour
     * session maps its start to 28800000. Any type other than the sleep segment type returns an
     * empty map, as do bad input and a failed request.
     */
    fun readSleepSessions(
        startTime: String?,
        endTime: String?,
        dataTypes: DataTypePair,
        context: Context,
        callback: (LinkedHashMap<Long, Long>) -> Unit
    ) {
        if (startTime == null || endTime == null) {
            callback(linkedMapOf())
            return
        }
        val startEpoch = DateUtils.parseToMillis(startTime)
        val endEpoch = DateUtils.parseToMillis(endTime)
        if (startEpoch == null || endEpoch == null) {
            callback(linkedMapOf())
            return
        }

        val fitnessOptions = l3.d_2.b()
            .b(0)
            .c(dataTypes.sigleType)
            .e()
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        // Only sleep segments are read, as sessions
        if (dataTypes.sigleType != DataType.TYPE_SLEEP_SEGMENT) {
            // The type check runs after the account lookup, so a non-sleep pair still performs
            // that lookup before returning.
            callback(linkedMapOf())
            return
        }

        val readRequest = buildSessionReadRequest(startEpoch, endEpoch)
        l3.c_2.c(context, account)
            .s(readRequest)
            .addOnFailureListener { error ->
                AppLogger.log("HELPO", error.toString())
                callback(linkedMapOf())
            }
            .addOnSuccessListener { response ->
                val result = linkedMapOf<Long, Long>()
                // Sessions with the same start overwrite one another, and the later one is kept.
                for (session in response.sessions) {
                    val sessionStart = session.getStartTime(TimeUnit.MILLISECONDS)
                    result[sessionStart] = session.getEndTime(TimeUnit.MILLISECONDS) - sessionStart
                }
                callback(result)
            }
    }

    /**
     * Reports daily distance, move time and calorie values under fixed keys. result is pre-filled
     * with three empty maps, so early returns and request failures still give the caller all three
     * keys.
     */
    fun readActivitySummary(startTime: String?, endTime: String?, context: Context, callback: (LinkedHashMap<String, LinkedHashMap<Long, Double>>) -> Unit) {
        val result = linkedMapOf<String, LinkedHashMap<Long, Double>>(
            "Distance" to linkedMapOf(),
            "MoveTime" to linkedMapOf(),
            "ActiveEnergy" to linkedMapOf()
        )
        if (startTime == null || endTime == null) {
            callback(result)
            return
        }
        val startEpoch = DateUtils.parseToMillis(startTime)
        val endEpoch = DateUtils.parseToMillis(endTime)
        if (startEpoch == null || endEpoch == null) {
            callback(result)
            return
        }

        val fitnessOptions = l3.d_2.b()
            .c(DataType.TYPE_CALORIES_EXPENDED)
            .c(DataType.TYPE_MOVE_MINUTES)
            .c(DataType.TYPE_DISTANCE_DELTA)
            .e()
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        val readRequest = n3.b_2.a_2()
            .a(DataType.AGGREGATE_CALORIES_EXPENDED)
            .a(DataType.AGGREGATE_MOVE_MINUTES)
            .a(DataType.AGGREGATE_DISTANCE_DELTA)
            .c(1, TimeUnit.DAYS)
            .g(startEpoch, endEpoch, TimeUnit.MILLISECONDS)
            .d()

        val activeEnergyMap = linkedMapOf<Long, Double>()
        val moveTimeMap = linkedMapOf<Long, Double>()
        val distanceMap = linkedMapOf<Long, Double>()

        l3.c_2.b(context, account)
            .t(readRequest)
            .addOnFailureListener { error ->
                callback(result)
            }
            .addOnSuccessListener { response ->
                for (bucket in response.buckets) {
                    val day = bucket.getStartTime(TimeUnit.MILLISECONDS)
                    for (dataSet in bucket.dataSets) {
                        for (point in dataSet.dataPoints) {
                            // Only the first field of each point is used. A point with no fields
                            // throws NoSuchElementException from first().
                            val field = point.dataType.fields.first()
                            val value = point.getValue(field).toString().toDouble()
                            // The when has no else branch, so points of any other data type are
                            // ignored.
                            when (point.dataType) {
                                DataType.AGGREGATE_DISTANCE_DELTA -> distanceMap[day] = value
                                DataType.AGGREGATE_MOVE_MINUTES -> moveTimeMap[day] = value
                                DataType.AGGREGATE_CALORIES_EXPENDED -> activeEnergyMap[day] = value
                            }
                        }
                    }
                }
                // Replaces the pre-filled empty maps with the collected ones, which stay empty for
                // a type that had no points.
                result["Distance"] = distanceMap
                result["MoveTime"] = moveTimeMap
                result["ActiveEnergy"] = activeEnergyMap
                callback(result)
            }
    }

    /**
     * Deletes the listed data types in the given range for the last signed-in account and reports
     * "OK" or "NG" through callback.
     */
    fun deleteHealthData(startTime: String?, endTime: String?, context: Context, callback: (String) -> Unit) {
        if (startTime == null || endTime == null) {
            callback("NG")
            return
        }
        val startEpoch = DateUtils.parseToMillis(startTime)
        val endEpoch = DateUtils.parseToMillis(endTime)
        if (startEpoch == null || endEpoch == null) {
            callback("NG")
            return
        }

        try {
            val deleteRequest = n3.a_2.a_3()
                .c(startEpoch, endEpoch, TimeUnit.MILLISECONDS)
                .a(m3.d_2.a)
                .a(m3.d_2.d)
                .a(m3.d_2.b)
                .a(DataType.t)
                .a(DataType.F)
                .a(DataType.E)
                .a(DataType.TYPE_SLEEP_SEGMENT)
                .b()
            // With nobody signed in, !! throws here. The surrounding catch turns that into "NG"
            // before any request is sent.
            val account = GoogleSignIn.getLastSignedInAccount(context)!!

            l3.c_2.b(context, account)
                .r(deleteRequest)
                .addOnSuccessListener { result ->
                    callback("OK")
                }
                .addOnFailureListener { error ->
                    AppLogger.error("HELPO", "Failed to delete Health data.", error)
                    // The success and failure listeners are exclusive, so callback runs once for a
                    // request that was sent.
                    callback("NG")
                }
        } catch (e: Exception) {
            callback("NG")
        }
    }

    /**
     * Starts writing the sample records for the range and returns before they are written. The
     * result arrives later through callback: "OK", "NG" for bad input, or "NG: " followed by the
     * error message. The try only covers the synchronous setup.
     */
    fun writeTestData(startTime: String?, endTime: String?, context: Context, callback: (String) -> Unit) {
        try {
            if (startTime == null || endTime == null) {
                callback("NG")
                return
            }
            val startEpoch = DateUtils.parseToMillis(startTime)
            val endEpoch = DateUtils.parseToMillis(endTime)
            if (startEpoch == null || endEpoch == null) {
                callback("NG")
                return
            }

            val startCal = Calendar.getInstance()
            val endCal = Calendar.getInstance()
            startCal.setTimeInMillis(startEpoch)
            endCal.setTimeInMillis(endEpoch)

            // A new main-thread scope is created on each call. The flow's body runs on the IO
            // dispatcher because of flowOn, while catch and collect run back on the main
            // dispatcher.
            CoroutineScope(Dispatchers.Main).async {
                flow {
                    insertRawHealthDataForMonth(context, startCal, endCal)
                    emit("OK")
                }
                    .flowOn(Dispatchers.IO)
                    .catch { error ->
                        callback("NG: ${error.message}")
                    }
                    .collect { result ->
                        callback(result)
                    }
            }
        } catch (e: Exception) {
            callback("NG: $e")
        }
    }

    /**
     * Expects "weight" and "height" lists of maps, each holding a "timestamp" string parsed by
     * parseToMillis and a numeric "value". This differs from writeHealthData, which uses
     * "dateTime" and a fixed pattern. The writes run one after another on the IO dispatcher, then
     * "OK" is posted on the main dispatcher.
     */
    fun insertRawHealthDataAndWeight(map: Map<String, Any>?, context: Context, callback: (String) -> Unit) {
        try {
            if (map == null) {
                callback("NG")
                return
            }

            // These casts run before the launch, so a value that is not a list throws here and is
            // reported as "NG: " plus the exception. The element type is not checked until an
            // entry is read.
            val weightData = map["weight"] as List<Map<String, Any>>?
            val heightData = map["height"] as List<Map<String, Any>>?
            CoroutineScope(Dispatchers.IO).launch {
                if (weightData != null && weightData.isNotEmpty()) {
                    var index = 0
                    while (index < weightData.size) {
                        val weightEntry = weightData[index]
                        val timestamp = weightEntry["timestamp"] as String
                        // Number accepts both 70 and 70.5, unlike the Double cast in
                        // writeHealthData.
                        val value = (weightEntry["value"] as Number).toFloat()
                        // A timestamp that parseToMillis rejects throws inside the launched
                        // coroutine, after this method has already returned.
                        insertWeightData(context, DateUtils.parseToMillis(timestamp)!!, value)
                        index++
                    }
                }

                if (heightData != null && heightData.isNotEmpty()) {
                    var index = 0
                    while (index < heightData.size) {
                        val heightEntry = heightData[index]
                        val timestamp = heightEntry["timestamp"] as String
                        val value = (heightEntry["value"] as Number).toFloat()
                        insertHeightData(context, DateUtils.parseToMillis(timestamp)!!, value)
                        index++
                    }
                }

                // Runs only after every weight and height insert has resumed.
                launch(Dispatchers.Main) {
                    callback("OK")
                }
            }
        } catch (e: Exception) {
            callback("NG: $e")
        }
    }

    /**
     * Writes one set of sample records per day, starting from a copy of startDate so the caller's
     * Calendar is left unchanged. The range is half-open: a start at midnight on day 1 with an end
     * at midnight on day 4 covers three days. If start is not before end, nothing is written and
     * "OK" comes back at once. A failed insert comes back as a Result and does not stop the loop.
     */
    private suspend fun insertRawHealthDataForMonth(context: Context, startDate: Calendar, endDate: Calendar): Result<String> =
        suspendCoroutine { continuation ->
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = startDate.timeInMillis

            CoroutineScope(Dispatchers.IO).launch {
                // One set of sample records per day of the range
                while (startCal.before(endDate)) {
                    val dayMillis = startCal.timeInMillis
                    insertHeartRateBPMData(context, dayMillis, 60f)
                    // The duration is eight hours in millis, 28800000, which fits in an Int.
                    insertSleepData(context, dayMillis, 8 * 60 * 60 * 1000)
                    insertTemperatureData(context, dayMillis, 36.5f)
                    insertBloodGlucoseData(context, dayMillis, 100f)
                    insertBloodPressureData(context, dayMillis, 120f, 80f)
                    startCal.add(Calendar.DATE, 1)
                }
                // Resumed once, after the loop, so the caller stays suspended until every day's
                // inserts have completed.
                continuation.resume(Result.success("OK"))
            }
        }

    /**
     * Writes one height point at timeMillis and suspends until a listener resumes. Success yields
     * Result.success("OK"). A failed task yields Result.failure instead of throwing. When nobody
     * is signed in, account!! throws before any request, and that exception reaches the caller.
     */
    internal suspend fun insertHeightData(context: Context, timeMillis: Long, height: Float): Result<String> =
        suspendCoroutine { continuation ->
            val source = m3.a_2.a_3()
                .b(context)
                .d(DataType.E)
                .g(0)
                .a()
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val dataSetBuilder = DataSet.builder(source)
            val dataPoint = DataPoint.builder(source)
                .f(timeMillis, TimeUnit.MILLISECONDS)
                .c(m3.c_2.y, height)
                .a()
            dataSetBuilder.a(dataPoint)

            l3.c_2.b(context, account!!)
                .s(dataSetBuilder.b())
                .addOnSuccessListener { continuation.resume(Result.success("OK")) }
                .addOnFailureListener { error -> continuation.resume(Result.failure(error)) }
        }

    /**
     * Same pattern as insertHeightData for a single temperature value: one point, one write, and
     * the result comes back as a Result rather than an exception.
     */
    internal suspend fun insertTemperatureData(context: Context, timeMillis: Long, temperature: Float): Result<String> =
        suspendCoroutine { continuation ->
            val dataSource = m3.a_2.a_3()
                .b(context)
                .d(m3.d_2.d)
                .g(0)
                .a()
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val dataSetBuilder = DataSet.builder(dataSource)
            val dataPoint = DataPoint.builder(dataSource)
                .f(timeMillis, TimeUnit.MILLISECONDS)
                .c(m3.e_2.z, temperature)
                .a()
            dataSetBuilder.a(dataPoint)
            l3.c_2.b(context, account!!)
                .s(dataSetBuilder.b())
                .addOnSuccessListener { continuation.resume(Result.success("OK")) }
                .addOnFailureListener { error -> continuation.resume(Result.failure(error)) }
        }

    /**
     * The account is checked first, so having no signed-in account throws to the caller at once.
     * Building and submitting the day's data set then happens in a new main-dispatcher coroutine,
     * and the caller stays suspended until a listener resumes it.
     */
    internal suspend fun insertHeartRateBPMData(context: Context, timeMillis: Long, offset: Float): Result<String> =
        suspendCoroutine { continuation ->
            val account = GoogleSignIn.getLastSignedInAccount(context)!!
            CoroutineScope(Dispatchers.Main).launch {
                val dataSet = buildHeartRateDataSet(context, timeMillis, offset)
                l3.c_2.b(context, account).s(dataSet)
                    .addOnSuccessListener { continuation.resume(Result.success("OK")) }
                    .addOnFailureListener { error -> continuation.resume(Result.failure(error)) }
            }
        }

    /**
     * Same single-point write pattern as insertHeightData, carrying the glucose value.
     */
    internal suspend fun insertBloodGlucoseData(context: Context, timeMillis: Long, glucose: Float): Result<String> =
        suspendCoroutine { continuation ->
            val source = m3.a_2.a_3()
                .b(context)
                .d(m3.d_2.b)
                .g(0)
                .a()
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val dataSetBuilder = DataSet.builder(source)
            val dataPoint = DataPoint.builder(source)
                .f(timeMillis, TimeUnit.MILLISECONDS)
                .c(m3.e_2.k, glucose)
                .a()
            dataSetBuilder.a(dataPoint)
            l3.c_2.b(context, account!!)
                .s(dataSetBuilder.b())
                .addOnSuccessListener { continuation.resume(Result.success("OK")) }
                .addOnFailureListener { error -> continuation.resume(Result.failure(error)) }
        }

    // One data point per minute over the day containing timeMillis
    private fun buildHeartRateDataSet(context: Context, timeMillis: Long, offset: Float): DataSet {
        val source = m3.a_2.a_3()
            .b(context)
            .d(DataType.t)
            .g(1)
            .a()
        // Truncates timeMillis to local midnight and sets the end one calendar day later. That
        // gives 1440 one-minute points on a normal day, and 1380 or 1500 on a daylight-saving
        // change day. Each value is Random.nextInt(5) plus offset, so an offset of 60 gives values
        // from 60 to 64.
        val startCal = Calendar.getInstance()
        startCal.timeInMillis = timeMillis
        startCal.set(Calendar.HOUR_OF_DAY, 0)
        startCal.set(Calendar.MINUTE, 0)
        startCal.set(Calendar.SECOND, 0)
        startCal.set(Calendar.MILLISECOND, 0)
        val endCal = Calendar.getInstance()
        endCal.timeInMillis = startCal.timeInMillis
        endCal.add(Calendar.DATE, 1)
        val dataSetBuilder = DataSet.builder(source)
        while (startCal.before(endCal)) {
            val dataPoint = DataPoint.builder(source)
                .f(startCal.timeInMillis, TimeUnit.MILLISECONDS)
                .c(m3.c_2.r, Random.nextInt(5) + offset)
                .a()
            startCal.add(Calendar.MINUTE, 1)
            dataSetBuilder.a(dataPoint)
        }
        return dataSetBuilder.b()
    }

    /**
     * Writes one point spanning startMillis to startMillis plus durationMillis. The Int duration
     * is widened to Long by the addition. Example: a duration of 28800000 gives an eight-hour
     * span.
     */
    internal suspend fun insertSleepData(context: Context, startMillis: Long, durationMillis: Int): Result<String> =
        suspendCoroutine { continuation ->
            val source = m3.a_2.a_3()
                .b(context)
                .d(DataType.TYPE_SLEEP_SEGMENT)
                .g(0)
                .a()
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val dataSetBuilder = DataSet.builder(source)
            val dataPoint = DataPoint.builder(source)
                .e(startMillis, durationMillis + startMillis, TimeUnit.MILLISECONDS)
                .d(m3.c_2.j, 2)
                .a()
            dataSetBuilder.a(dataPoint)
            l3.c_2.b(context, account!!)
                .s(dataSetBuilder.b())
                .addOnSuccessListener { continuation.resume(Result.success("OK")) }
                .addOnFailureListener { error -> continuation.resume(Result.failure(error)) }
        }

    /**
     * One point carries both systolic and diastolic values, so the two are written together or not
     * at all.
     */
    internal suspend fun insertBloodPressureData(context: Context, timeMillis: Long, systolic: Float, diastolic: Float): Result<String> =
        suspendCoroutine { continuation ->
            val source = m3.a_2.a_3()
                .b(context)
                .d(m3.d_2.a)
                .g(0)
                .a()
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val dataSetBuilder = DataSet.builder(source)
            val dataPoint = DataPoint.builder(source)
                .f(timeMillis, TimeUnit.MILLISECONDS)
                .c(m3.e_2.e, systolic)
                .c(m3.e_2.a, diastolic)
                .a()
            dataSetBuilder.a(dataPoint)
            l3.c_2.b(context, account!!)
                .s(dataSetBuilder.b())
                .addOnSuccessListener { continuation.resume(Result.success("OK")) }
                .addOnFailureListener { error -> continuation.resume(Result.failure(error)) }
        }

    /**
     * Same single-point write pattern as insertHeightData, carrying the weight value.
     */
    internal suspend fun insertWeightData(context: Context, timeMillis: Long, value: Float): Result<String> =
        suspendCoroutine { continuation ->
            val source = m3.a_2.a_3()
                .b(context)
                .d(DataType.F)
                .g(0)
                .a()
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val dataSetBuilder = DataSet.builder(source)
            val dataPoint = DataPoint.builder(source)
                .f(timeMillis, TimeUnit.MILLISECONDS)
                .c(m3.c_2.z, value)
                .a()
            dataSetBuilder.a(dataPoint)
            l3.c_2.b(context, account!!)
                .s(dataSetBuilder.b())
                .addOnSuccessListener { continuation.resume(Result.success("OK")) }
                .addOnFailureListener { error -> continuation.resume(Result.failure(error)) }
        }

    /**
     * sigleType drives the fitness options, the user_input filters and the step-source choice.
     * aggregateType drives aggregation and the per-bucket data-set lookup. For sleep both hold the
     * same type.
     */
    class DataTypePair(val sigleType: DataType, val aggregateType: DataType)

    companion object {
        /**
         * Matches request names exactly and case-sensitively. "getSteps" and "getStepsByHour"
         * share one pair, and any unknown name returns null, which callers must handle before
         * reading data.
         */
        fun getDataTypePairByName(type: String): DataTypePair? {
            return when (type) {
                "getStepsByHour", "getSteps" -> DataTypePair(
                    DataType.TYPE_STEP_COUNT_DELTA,
                    DataType.AGGREGATE_STEP_COUNT_DELTA
                )

                "getActiveEnergies" -> DataTypePair(
                    DataType.TYPE_CALORIES_EXPENDED,
                    DataType.AGGREGATE_CALORIES_EXPENDED
                )

                "getWalkingRunningDistance" -> DataTypePair(
                    DataType.TYPE_DISTANCE_DELTA,
                    DataType.AGGREGATE_DISTANCE_DELTA
                )

                "getMoveTime" -> DataTypePair(
                    DataType.TYPE_MOVE_MINUTES,
                    DataType.AGGREGATE_MOVE_MINUTES
                )

                "getSleepBySession" -> DataTypePair(
                    DataType.TYPE_SLEEP_SEGMENT,
                    DataType.TYPE_SLEEP_SEGMENT
                )

                else -> null
            }
        }
    }
}
