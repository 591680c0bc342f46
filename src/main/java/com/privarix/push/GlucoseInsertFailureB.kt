/*
 * Logs a failed blood glucose insert task and resumes the waiting coroutine, the same way
 * GlucoseInsertFailure does.
 */
package com.privarix.push

import com.google.android.gms.tasks.OnFailureListener
import logging.AppLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class GlucoseInsertFailureB(
    internal val continuation: Continuation<Result<String>>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        AppLogger.failure("HELPO", "Failed to insert Blood Glucose data.", e)
        // Failure is still wrapped in Result.success, holding "NG".
        continuation.resume(Result.success("NG"))
    }
}
