package com.norrevik.companion.signals

import kotlinx.serialization.Serializable

/**
 * A single signal rule.
 *
 * @property kind the event kind this rule applies to
 * @property packages package names this rule applies to; empty by default
 * @property keywords keywords this rule matches; empty by default
 * @property includeText whether the notification text is included; off by default
 * @property cooldownMin cooldown in minutes
 */
@Serializable
data class SignalRule(
    val id: String,
    val label: String,
    val kind: String,
    val packages: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val includeText: Boolean = false,
    val cooldownMin: Int = 30,
    val enabled: Boolean = true,
)
