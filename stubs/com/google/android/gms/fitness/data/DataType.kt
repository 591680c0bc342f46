// Stand-in for Google Fit's DataType (see README): the types the code names, under its names.
package com.google.android.gms.fitness.data

import m3.c_2

/**
 * Equality here is by identity, since no equals is overridden; Google Fit's DataType compares by
 * name and fields.
 */
class DataType(val name: String, val fields: List<c_2>) {
    fun e() = fields

    override fun toString() = name

    companion object {
        @JvmField val k = DataType("com.google.step_count.delta", listOf(c_2("steps")))
        @JvmField val p = DataType("com.google.calories.expended", listOf(c_2.G))
        @JvmField val x = DataType("com.google.distance.delta", listOf(c_2.x))
        @JvmField val K = DataType("com.google.active_minutes", listOf(c_2.n))
        @JvmField val t = DataType("com.google.heart_rate.bpm", listOf(c_2.r))
        @JvmField val V = DataType("com.google.heart_rate.summary", listOf(c_2("average"), c_2("max"), c_2("min")))
        @JvmField val E = DataType("com.google.height", listOf(c_2.y))
        @JvmField val F = DataType("com.google.weight", listOf(c_2.z))
        @JvmField val TYPE_SLEEP_SEGMENT = DataType("com.google.sleep.segment", listOf(c_2.j))
        @JvmField val TYPE_STEP_COUNT_DELTA = k
        @JvmField val TYPE_CALORIES_EXPENDED = p
        @JvmField val TYPE_DISTANCE_DELTA = x
        @JvmField val TYPE_MOVE_MINUTES = K
        @JvmField val TYPE_HEART_RATE_BPM = t
        @JvmField val AGGREGATE_STEP_COUNT_DELTA = k
        @JvmField val AGGREGATE_CALORIES_EXPENDED = p
        @JvmField val AGGREGATE_DISTANCE_DELTA = x
        @JvmField val AGGREGATE_MOVE_MINUTES = K
    }
}
