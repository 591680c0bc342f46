package com.privarix.push

import kotlinx.coroutines.flow.FlowCollector

// Reports "NG" when the test-data flow fails
class TestDataErrorHandler(internal val callback: (String) -> Unit) {
    /**
     * Ignores the collector and cause, so every failure reports the same "NG".
     */
    suspend operator fun invoke(
        collector: FlowCollector<String>,
        cause: Throwable
    ) = callback("NG")
}
