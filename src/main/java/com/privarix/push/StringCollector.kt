/*
 * Wraps a plain String callback as a FlowCollector, passing each emitted value straight to it.
 */
package com.privarix.push

import kotlinx.coroutines.flow.FlowCollector

class StringCollector(
    internal val callback: (String) -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) = callback(value)
}
