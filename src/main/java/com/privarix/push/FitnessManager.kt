package com.privarix.push

import android.content.Context
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector
import m3.c_2
import w7.Logger

class FitnessManager {
    suspend fun writeHealthData(
        writeWeight: List<Any>?,
        writeFitnessManager: FitnessManager,
        activity: Context,
        writeHeight: List<Any>?,
        callback: (String) -> Unit
    ) {
        // Any failure inside, such as a missing key, a wrong value type or an unparsable date
        // hitting the !!, reports "NG". Entries inserted before that point stay inserted, and a
        // weight failure skips every height entry.
        try {
            if (writeWeight != null) {
                for (item in writeWeight) {
                    item as Map<String, String>
                    val date = item["dateTime"] as String
                    val weight = item["value"] as Double
                    // The date text must match yyyyMMddHHmmss, for example "20240131083000". The
                    // value must already be a Double and is narrowed to Float for the insert.
                    val timestampSec = DateUtil.toTimestamp(date, "yyyyMMddHHmmss")!!
                    invokeInsertWeightData(writeFitnessManager, activity, timestampSec, weight.toFloat())
                }
            }
            if (writeHeight != null) {
                for (item in writeHeight) {
                    item as Map<String, String>
                    val date = item["dateTime"] as String
                    val height = item["value"] as Double
                    val timestampSec = DateUtil.toTimestamp(date, "yyyyMMddHHmmss")!!
                    invokeInsertHeightData(writeFitnessManager, activity, timestampSec, height.toFloat())
                }
            }
            callback("OK")
        } catch (e: Exception) {
            callback("NG")
        }
    }

    suspend fun collectTestData(
        flowCollector: FlowCollector<String>,
        testFitnessManager: FitnessManager,
        activity: Context,
        start: Calendar,
        end: Calendar,
    ) {
        // "OK" is emitted once this call returns. No insert result is checked here.
        invokeInsertRawHealthDataForMonth(testFitnessManager,activity,start, end)
        flowCollector.emit("OK")
    }

    private class TemperatureInsertFailure(val c: Continuation<Result<String>>) : c4.f_2 {
        override fun d(p0: Exception) {
            Logger.error("HELPO", "Failed to insert Temperature data." , p0)
            // The failure still resumes with a successful Result carrying "NG", so the awaiting
            // code gets a value instead of an exception.
            c.resumeWith(Result.success(Result.success("NG")))
        }
    }
    private class TemperatureInsertSuccess(val c: Continuation<Result<String>>) : Function1<Void?, Unit> {
        override fun invoke(p1: Void?) {
            Logger.debug("HELPO", "Blood Temperature data inserted.")
            c.resumeWith(Result.success(Result.success("OK")))
        }
    }

    private class WeightInsertFailure(val c: Continuation<Result<String>>) : c4.f_2 {
        override fun d(p0: Exception) {
            Logger.error("HELPO", "Failed to insert Weight data." , p0)
            // The failure still resumes with a successful Result carrying "NG", so the awaiting
            // code gets a value instead of an exception.
            c.resumeWith(Result.success(Result.success("NG")))
        }
    }
    private class WeightInsertSuccess(val c: Continuation<Result<String>>) : Function1<Void?, Unit> {
        override fun invoke(p1: Void?) {
            Logger.debug("HELPO", "Weight data inserted.")
            c.resumeWith(Result.success(Result.success("OK")))
        }
    }

    private class HealthDeleteCallback(val callback: (String) -> Unit) : Function1<Void?, Unit> {
        override fun invoke(p1: Void?) {
            Logger.info("HELPO", "Health data deleted.")
            callback("OK")
        }
    }

    private class ActivityReadCallback(
        val callback: (LinkedHashMap<String, LinkedHashMap<Long, Double>>) -> Unit,
        val result: LinkedHashMap<String, LinkedHashMap<Long, Double>>,
        val activeEnergy: LinkedHashMap<Long, Double>,
        val moveTime: LinkedHashMap<Long, Double>,
        val distance: LinkedHashMap<Long, Double>,
    ) : Function1<o3.a_2, Unit> {
        override fun invoke(p1: o3.a_2) {
            collectActivityData(p1)
        }

        private fun collectActivityData(p1: o3.a_2) {
            val dataBuckets = ArrayList<com.google.android.gms.fitness.data.DataSet>()
            for (fitnessBucket in p1.c()) {
                dataBuckets.addAll(fitnessBucket.dataSets)
            }

            for (dataSet in dataBuckets) {
                for (dataPoint in dataSet.g()) {
                    val timeStamp = dataPoint.j(TimeUnit.SECONDS)
                    val type = dataPoint.g()

                    // A later point with the same second timestamp overwrites an earlier one. A
                    // missing or non-numeric value is stored as 0.0.
                    if (type == DataType.p) {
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
                // These keys are set only while at least one data set exists. With no data sets,
                // the caller's result map is passed back unchanged.
                result["Distance"] = distance
                result["MoveTime"] = moveTime
                result["ActiveEnergy"] = activeEnergy
            }
            return callback(result)
        }
    }

    private class DistanceSumCallback(
        val distance: kotlin.jvm.internal.Ref.DoubleRef,
        val callback: (Double) -> Unit,
        val t: DataTypePair,
        ) : Function1<o3.a_2, Unit> {
        override fun invoke(p1: o3.a_2) {
            sumValues(p1)
        }

        private fun sumValues(p1: o3.a_2) {
            val dataBuckets = ArrayList<com.google.android.gms.fitness.data.DataSet>()
            for (fitnessBucket in p1.c()) {
                dataBuckets.addAll(fitnessBucket.dataSets)
            }

            for (dataSet in dataBuckets) {
                for (dataPoint in dataSet.g()) {
                    // Manually entered values are skipped for this data type
                    if (t.dataType == DataType.k &&
                        dataPoint.originalDataSource.streamName.contains("user_input")) continue
                    val fields = dataPoint.g().e()
                    val value = dataPoint.getValue(fields[0]).toString().toDoubleOrNull()
                    // The sum adds onto the DoubleRef the caller passes in, so a nonzero starting
                    // value is carried into the total. Only the first field of each point's data
                    // type is read.
                    distance.element += value ?: 0.0
                }
            }
            // A total of zero is reported as -1
            if (distance.element == 0.0) {
                distance.element = -1.0
            }
            return callback(distance.element)
        }
    }

    private class SessionReadCallback(
        val callback: (LinkedHashMap<Long, Long>) -> Unit,
    ) : Function1<o3.c_2, Unit> {
        override fun invoke(p1: o3.c_2) {
            collectIntegerData(p1)
        }

        private fun collectIntegerData(p1: o3.c_2) {
            val result = LinkedHashMap<Long, Long>()
            for (session in p1.d()) {
                val start = session.j(TimeUnit.SECONDS)
                val end = session.g(TimeUnit.SECONDS)
                // The key is the start in seconds and the value is the duration in seconds. For
                // example, start 1000 and end 1600 give 1000 -> 600. Sessions with the same start
                // overwrite each other.
                result[start] = end - start
            }
            return callback(result)
        }
    }

    private class IntegerDataReadCallback(
        val callback: (LinkedHashMap<Long, Int>) -> Unit,
        val t: DataTypePair,
    ) : Function1<o3.a_2, Unit> {
        override fun invoke(p1: o3.a_2) {
            collectIntegerData(p1)
        }

        private fun collectIntegerData(p1: o3.a_2) {
            val result = LinkedHashMap<Long, Int>()
            val dataBuckets = ArrayList<com.google.android.gms.fitness.data.DataSet>()
            for (fitnessBucket in p1.c()) {
                dataBuckets.addAll(fitnessBucket.dataSets)
            }

            for (dataSet in dataBuckets) {
                for (dataPoint in dataSet.g()) {
                    // Manually entered values are skipped for this data type
                    if (t.dataType == DataType.k &&
                        dataPoint.originalDataSource.streamName.contains("user_input")) continue

                    val timeStamp = dataPoint.j(TimeUnit.SECONDS)
                    // Only the first field is read. Text that does not parse as an Int is stored
                    // as 0, and a repeated timestamp keeps the last value.
                    val fieldValue = dataPoint.getValue(dataPoint.g().e()[0])
                        .toString().toIntOrNull()
                    val value = fieldValue ?: 0
                    result[timeStamp] = value
                }
            }
            return callback(result)
        }
    }
    private class MinMaxReadCallback(
        val data: LinkedHashMap<Long, LinkedHashMap<String, Double>>,
        val callback: (LinkedHashMap<Long, LinkedHashMap<String, Double>>) -> Unit,
    ) : Function1<o3.a_2, Unit> {
        override fun invoke(p1: o3.a_2) {
            collectMinMax(p1)
        }
        private fun collectMinMax(p1: o3.a_2) {
            try {
                val dataBuckets = ArrayList<DataSet>()
                for (fitnessBucket in p1.c()) {
                    dataBuckets.addAll(fitnessBucket.dataSets)
                }

                for (dataSet in dataBuckets) {
                    for (dataPoint in dataSet.g()) {
                        val timeStamp = dataPoint.j(TimeUnit.SECONDS)
                        val value = LinkedHashMap<String, Double>()
                        for (v in dataPoint.g().e()) {
                            val vs = v.e().toString()
                            // Only fields named "min" or "max" are kept. A point with neither
                            // still gets an empty map under its timestamp.
                            if (vs != "min" && vs != "max") continue
                            val str = dataPoint.getValue(v).toString()
                            value[vs] = str.toDoubleOrNull() ?: 0.0
                        }
                        data[timeStamp] = value
                    }
                }
                return callback(data)
            } catch (e: Exception) {
                // On an exception the callback still runs, with whatever points were already put
                // into the caller's map.
                Logger.debug("HELPO",e.toString())
            }
            return callback(data)
        }
    }

    private class CallbackAdapter(private val function: (Any?) -> Unit) : c4.g_2<Any?> {
        override fun c(p0: Any?) {
            // This passes the value straight through to the wrapped function.
            function(p0)
        }
    }
}
