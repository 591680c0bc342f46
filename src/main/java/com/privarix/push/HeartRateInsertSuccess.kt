/*
 * Resumes the suspended heart rate insert caller with "OK"; unlike the other success callbacks
 * here, it logs nothing.
 */
package com.privarix.push

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class HeartRateInsertSuccess(
    internal val continuation: Continuation<Result<String>>
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        continuation.resume(Result.success("OK"))
    }
}
