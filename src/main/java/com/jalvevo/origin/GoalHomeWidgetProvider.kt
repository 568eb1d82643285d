package com.jalvevo.origin

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import org.json.JSONArray

class GoalHomeWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // 画 Widget 前先从 DB 刷新一次数据；没有 origin.db 时跳过刷新。
        // 内层 try/catch 不向上传：任何异常都不能影响随后的 paint。
        if (context.getDatabasePath("origin.db").exists()) {
            try { GoalWidgetStore.refreshFromDb(context) } catch (_: Exception) { /* 跳过本轮刷新，画面仍用上次值 */ }
        }
        paint(context, appWidgetManager, appWidgetIds)
    }

    fun paint(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Night mode picks the dark background and the lighter text colours; otherwise the light
        // palette is used.
        val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val titleColor = if (dark) 0xFFF2F1EE.toInt() else 0xFF111111.toInt()
        val remainColor = if (dark) 0xFF9A9893.toInt() else 0xFF6E6E6E.toInt()
        val moreColor = if (dark) 0xFF6E6C67.toInt() else 0xFFA9A7A2.toInt()
        val bgRes = if (dark) R.drawable.widget_bg_dark else R.drawable.widget_bg
        // Any lang other than "en" falls back to the Chinese strings.
        val lang = p.getString("lang", "zh") ?: "zh"
        val titles = readStrings(p.getString("titles", "[]"))
        val remains = readStrings(p.getString("remains", "[]"))
        val ids = readInts(p.getString("ids", "[]"))
        val targets = readBools(p.getString("targets", "[]"))
        // 总数取自 count，无法解析时退回标题数。
        val totalCount = p.getString("count", "0")?.toIntOrNull() ?: titles.size
        val header = context.getString(if (lang == "en") R.string.widget_title_en else R.string.widget_title_zh)
        val empty = context.getString(if (lang == "en") R.string.widget_empty_en else R.string.widget_empty_zh)
        val summary = if (totalCount > titles.size)
            if (lang == "en") "+${totalCount - titles.size} more" else "另有 ${totalCount - titles.size} 个"
        else
            if (lang == "en") "$totalCount active" else "共 $totalCount 个"

        val rowIds = intArrayOf(R.id.widget_row1, R.id.widget_row2, R.id.widget_row3, R.id.widget_row4)
        val titleIds = intArrayOf(R.id.widget_title1, R.id.widget_title2, R.id.widget_title3, R.id.widget_title4)
        val remainIds = intArrayOf(R.id.widget_remain1, R.id.widget_remain2, R.id.widget_remain3, R.id.widget_remain4)
        val checkIds = intArrayOf(R.id.widget_check1, R.id.widget_check2, R.id.widget_check3, R.id.widget_check4)
        val plusIds = intArrayOf(R.id.widget_plus1, R.id.widget_plus2, R.id.widget_plus3, R.id.widget_plus4)

        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.goal_home_widget)
            views.setInt(R.id.widget_root, "setBackgroundResource", bgRes)
            views.setTextColor(R.id.widget_title, titleColor)
            views.setTextViewText(R.id.widget_title, header)
            views.setTextColor(R.id.widget_more, moreColor)
            // The empty message depends only on whether titles is empty, not on count.
            views.setTextViewText(R.id.widget_more, if (titles.isEmpty()) empty else summary)
            // Each PendingIntent has its own request code (100, 101, 200+i, 210+i, 300+i, 400+i),
            // so the intents for different rows do not overwrite each other.
            views.setOnClickPendingIntent(R.id.widget_root, openUri(context, "jalvevo://home", 100))
            views.setOnClickPendingIntent(R.id.widget_add, openUri(context, "jalvevo://newDay", 101))

            // There are only four fixed slots. Rows follow titles, so when remains, ids or targets
            // are shorter, the row falls back to "", -1 or false.
            for (i in 0 until 4) {
                if (i < titles.size) {
                    views.setViewVisibility(rowIds[i], View.VISIBLE)
                    views.setTextViewText(titleIds[i], titles[i])
                    views.setTextColor(titleIds[i], titleColor)
                    views.setTextViewText(remainIds[i], if (i < remains.size) remains[i] else "")
                    views.setTextColor(remainIds[i], remainColor)
                    // A missing id becomes -1, which is the same default the receiver uses when
                    // EXTRA_ID is absent.
                    val id = if (i < ids.size) ids[i] else -1
                    views.setOnClickPendingIntent(titleIds[i], openUri(context, "jalvevo://goal?id=$id", 200 + i))
                    views.setOnClickPendingIntent(remainIds[i], openUri(context, "jalvevo://goal?id=$id", 210 + i))
                    // Broadcast intents differ only in their extras, and extras do not make
                    // PendingIntents distinct, so only the per-row request code keeps each row's
                    // goal id.
                    views.setOnClickPendingIntent(checkIds[i], action(context, GoalWidgetActionReceiver.ACTION_ACHIEVE, id, 300 + i))
                    val hasTarget = i < targets.size && targets[i]
                    views.setViewVisibility(plusIds[i], if (hasTarget) View.VISIBLE else View.GONE)
                    if (hasTarget) views.setOnClickPendingIntent(plusIds[i], action(context, GoalWidgetActionReceiver.ACTION_PLUS, id, 400 + i))
                } else {
                    views.setViewVisibility(rowIds[i], View.GONE)
                }
            }
            // All widget instances get identical content, because the views are built from the
            // same preference values.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Builds an explicit broadcast to GoalWidgetActionReceiver. With FLAG_UPDATE_CURRENT, a
     * matching PendingIntent that already exists gets the new id extra.
     */
    private fun action(context: Context, action: String, id: Int, requestCode: Int): PendingIntent {
        val intent = Intent(context, GoalWidgetActionReceiver::class.java)
            .setAction(action)
            .putExtra(GoalWidgetActionReceiver.EXTRA_ID, id)
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top of its task
     * instead of stacking a new one. NEW_TASK is required because the launch comes from the widget
     * host.
     */
    private fun openUri(context: Context, uri: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(uri))
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Null or malformed JSON yields an empty list, so the widget shows the empty state rather than
     * failing.
     */
    private fun readStrings(json: String?): List<String> = try {
        val arr = JSONArray(json ?: "[]")
        List(arr.length()) { arr.optString(it) }
    } catch (e: Exception) { emptyList() }

    /**
     * optInt gives 0 for an entry that cannot be read as a number.
     */
    private fun readInts(json: String?): List<Int> = try {
        val arr = JSONArray(json ?: "[]")
        List(arr.length()) { arr.optInt(it) }
    } catch (e: Exception) { emptyList() }

    private fun readBools(json: String?): List<Boolean> = try {
        val arr = JSONArray(json ?: "[]")
        List(arr.length()) {
            val v = arr.opt(it)
            // Only boolean true, the string "true" or the integer 1 count as true; anything else,
            // including null, is false.
            v == true || v == "true" || v == 1
        }
    } catch (e: Exception) { emptyList() }

    companion object {
        /**
         * Name of the preferences file that paint reads.
         */
        const val PREFS = "goal_home_widget"
    }
}
