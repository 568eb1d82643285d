/*
 * Handles the widget's achieve and plus taps by passing the goal id to GoalWidgetStore. Refreshing
 * and notifying happen only when the store reports a change.
 */
package com.jalvevo.origin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 目标 Widget 快捷动作：实现、加一。
 *
 * 改完后经 GoalWidgetStore 重读 DB + 重画，
 * 并在本应用内广播 ACTION_DB_CHANGED，通知数据已变更。
 */
class GoalWidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // If the intent is null or has no EXTRA_ID, the id is -1.
        val id = intent?.getIntExtra(EXTRA_ID, -1) ?: -1
        val changed = when (intent?.action) {
            ACTION_ACHIEVE -> GoalWidgetStore.achieve(context, id)
            ACTION_PLUS -> GoalWidgetStore.plus(context, id)
            else -> false
        }
        // An unknown action or an unchanged result leaves the widget as it is and sends no
        // broadcast.
        if (!changed) return
        // 同步：重读 DB + 重画 Widget。
        GoalWidgetStore.reloadAndPaint(context)
        // 异步：在本应用内广播数据已变更。
        context.sendBroadcast(Intent(ACTION_DB_CHANGED).setPackage(context.packageName))
    }

    companion object {
        const val ACTION_ACHIEVE = "com.jalvevo.origin.WIDGET_ACHIEVE"
        const val ACTION_PLUS = "com.jalvevo.origin.WIDGET_PLUS"
        const val ACTION_DB_CHANGED = "com.jalvevo.origin.WIDGET_DB_CHANGED"
        const val EXTRA_ID = "id"
    }
}
