package com.privarix.push

import android.content.Context
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Starts [call] and idles the main looper, where task listeners and Dispatchers.Main run, until
 * the callback it was given answers.
 */
fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
    val answers = ConcurrentLinkedQueue<T>()
    call { answers.add(it) }
    val deadline = System.currentTimeMillis() + 30_000
    while (answers.isEmpty()) {
        check(System.currentTimeMillis() < deadline) { "no answer in 30 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    return answers.poll()
}

/** The history client, with the one signed-in account. */
val history get() = l3.c_2.b(context, GoogleSignIn.getLastSignedInAccount(context)!!)

fun millis(text: String) = DateUtils.parseToMillis(text)!!

/** The stored points of a type in a range, read raw through the history client. */
fun storedPoints(type: DataType, start: String, end: String): List<DataPoint> = await { answer ->
    val request = n3.b_2.a_2().f(type).g(millis(start), millis(end), TimeUnit.MILLISECONDS).d()
    history.t(request).addOnSuccessListener { answer(it.getDataSet(type).dataPoints) }
}
