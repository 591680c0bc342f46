/*
 * Logs a completed blood glucose insert and resumes the suspended caller with "OK", the same way
 * GlucoseInsertSuccess does.
 */
package com.privarix.push

import logging.AppLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class GlucoseInsertSuccessB(
    internal val continuation: Continuation<Result<String>>
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        AppLogger.info("HELPO", "Blood Glucose data inserted.")
        continuation.resume(Result.success("OK"))
    }
}
