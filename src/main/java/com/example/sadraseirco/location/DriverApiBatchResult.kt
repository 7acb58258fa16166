/*
 * Outcome of one sync_batch call: processed client ids, trip mappings and error.
 */
package com.example.sadraseirco.location

data class DriverApiBatchResult(
    val ok: Boolean,
    val processedClientIds: List<Long> = emptyList(),
    val tripMappings: Map<String, Long> = emptyMap(),
    val error: String? = null
)
