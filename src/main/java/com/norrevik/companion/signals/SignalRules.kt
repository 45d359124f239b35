/*
 * Each load reads the rule list again from assets/rules.json. It then lays the per-rule switches
 * saved in the "signals" preferences over the enabled values from the file. Writes go only to the
 * preferences, so the asset keeps the defaults. The engine switch lives in the same preferences.
 */
package com.norrevik.companion.signals

import android.content.Context
import kotlinx.serialization.json.Json

/** The rules shipped in assets/rules.json, with the user's switches kept in the "signals" preferences. */
object SignalRules {
    private fun prefs(context: Context) = context.getSharedPreferences("signals", Context.MODE_PRIVATE)

    fun load(context: Context): List<SignalRule> {
        val prefs = prefs(context)
        val text = context.assets.open("rules.json").bufferedReader().use { it.readText() }
        // A saved "rule_<id>" value wins. When nothing is saved for a rule, the enabled value from
        // the file is kept.
        return Json.decodeFromString<List<SignalRule>>(text)
            .map { it.copy(enabled = prefs.getBoolean("rule_${it.id}", it.enabled)) }
    }

    /**
     * The engine stays off until setEngineEnabled stores true.
     */
    fun engineEnabled(context: Context) = prefs(context).getBoolean("engine", false)

    fun setEngineEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean("engine", enabled).apply()

    fun setEnabled(context: Context, ruleId: String, enabled: Boolean) =
        prefs(context).edit().putBoolean("rule_$ruleId", enabled).apply()
}
