/*
 * Logs a failed height insert task and resumes the waiting coroutine.
 */
package com.privarix.push

import com.google.android.gms.tasks.OnFailureListener
import logging.AppLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class HeightInsertFailure(
    internal val continuation: Continuation<Result<String>>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        AppLogger.failure("HELPO", "Failed to insert Height data.", e)
        // Failure still arrives as Result.success holding "NG", so the caller never receives an
        // exception.
        continuation.resume(Result.success("NG"))
    }
}
