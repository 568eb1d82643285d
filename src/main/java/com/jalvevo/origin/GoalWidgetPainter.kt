/*
 * Repaints every placed goal widget by asking the widget manager for all ids bound to
 * GoalHomeWidgetProvider and handing them to a new provider instance's paint.
 */
package com.jalvevo.origin

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

/** 重绘：按 SharedPreferences 里已刷新的内容重画每个已放置的目标 Widget。 */
object GoalWidgetPainter {
    fun paintAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, GoalHomeWidgetProvider::class.java))
        GoalHomeWidgetProvider().paint(context, manager, ids)
    }
}
