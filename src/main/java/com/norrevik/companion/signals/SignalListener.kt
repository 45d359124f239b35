/*
 * The system calls onNotificationPosted for each notification the listener sees. The method
 * returns at once while the engine switch is off. Otherwise it reads the title and text, loads the
 * rules, and adds one Signal to the SignalStore for each rule that matches. One notification can
 * therefore queue several signals, one per matching rule.
 */
package com.norrevik.companion.signals

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** Turns posted notifications that match an enabled rule into queued signals while the engine is on. */
class SignalListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!SignalRules.engineEnabled(this)) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        val store = SignalStore(this)
        val now = System.currentTimeMillis()
        for (rule in SignalRules.load(this)) {
            // Rules of any other kind are not handled by this listener.
            if (!rule.enabled || rule.kind != "notification") continue
            // An empty packages list or keywords list matches everything. A keyword matches when
            // it appears in the title or text, ignoring case.
            if (rule.packages.isNotEmpty() && sbn.packageName !in rule.packages) continue
            if (rule.keywords.isNotEmpty() && rule.keywords.none { k ->
                    listOfNotNull(title, text).any { it.contains(k, ignoreCase = true) }
                }
            ) continue
            // The store is reread for each rule, and only this rule's newest signal counts. For
            // example, cooldownMin 30 skips any match within 1,800,000 ms of that signal.
            val last = store.peekAll().lastOrNull { it.ruleId == rule.id }?.at
            if (last != null && now - last < rule.cooldownMin * 60_000L) continue
            // getApplicationInfo throws when the package cannot be found; runCatching turns that
            // into a null label.
            val appLabel = runCatching {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
            }.getOrNull()
            // The title and text are stored as null unless the rule's includeText is true. The
            // package name and label are always kept.
            store.add(
                Signal(
                    rule.kind, rule.id, rule.label, now, sbn.packageName, appLabel,
                    title.takeIf { rule.includeText }, text.takeIf { rule.includeText },
                ),
            )
        }
    }
}
