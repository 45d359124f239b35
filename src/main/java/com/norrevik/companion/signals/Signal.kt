package com.norrevik.companion.signals

import kotlinx.serialization.Serializable

/**
 * A structured signal tied to a matched rule. Each carries the rule's kind/label and a
 * timestamp, plus optional content.
 */
@Serializable
data class Signal(
    val kind: String,
    val ruleId: String,
    val ruleLabel: String,
    val at: Long,
    val app: String? = null,
    val appLabel: String? = null,
    val title: String? = null,
    val text: String? = null,
    val meta: Map<String, String> = emptyMap(),
)
