/*
 * Logs a completed blood pressure insert and resumes the suspended caller with "OK", ignoring the
 * Void? task result.
 */
package com.privarix.push

import logging.AppLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class BloodPressureInsertSuccess(
    private val continuation: Continuation<Result<String>>
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        AppLogger.info("HELPO", "Blood pressure data inserted.")
        continuation.resume(Result.success("OK"))
    }
}
