package com.jalvevo.origin

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.Calendar
import java.util.regex.Pattern
import org.json.JSONArray

/** Widget → SQLite：筛选规则 + 写入 shared_preferences */
object GoalWidgetStore {

    private const val PREF = "goal_home_widget"
    private const val KEY_COUNT = "count"
    private const val DB_NAME = "origin.db"
    private const val TABLE = "entries"

    /**
     * Rank used first when sorting: shorter spans come first, "custom" and "y5" tie at 5, and any
     * unknown span sorts after them as 6.
     */
    private val SPAN_ORDER = mapOf("day" to 1, "week" to 2, "month" to 3, "year" to 4, "custom" to 5, "y5" to 5)

    /**
     * Matches a local date-time such as yyyy-MM-dd followed by T or a space and HH:mm:ss; find()
     * is used, so trailing fractions or zone text are ignored.
     */
    private val TS_PATTERN = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2}):(\\d{2})")

    /** 从 SQLite 刷新 candidates 并重绘 */
    fun reloadAndPaint(context: Context, langOverride: String? = null) {
        // The shared preferences are written before paintAll is called.
        refreshFromDb(context, langOverride)
        GoalWidgetPainter.paintAll(context)
    }

    /** 标记成就 */
    fun achieve(context: Context, entryId: Int): Boolean {
        if (entryId <= 0) return false
        // Returns false when the database file is missing, cannot be opened, or the update throws,
        // because withDb yields null in each of those cases.
        return withDb(context) { db -> achieveInDb(entryId, db) } ?: false
    }

    /** 进度增加一步 */
    fun plus(context: Context, entryId: Int): Boolean {
        if (entryId <= 0) return false
        return withDb(context) { db -> plusInDb(entryId, db) } ?: false
    }

    // ════════════════════════════════════════
    //  SQLite core
    // ════════════════════════════════════════

    private fun <T> withDb(context: Context, block: (SQLiteDatabase) -> T?): T? {
        // Returns null instead of creating an empty database when the app has not made the file
        // yet.
        val path = context.getDatabasePath(DB_NAME).takeIf { it.exists() } ?: return null
        val db = try { SQLiteDatabase.openDatabase(path.absolutePath, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING) } catch (_: Exception) { return null }
        // The database is closed in every case, and any exception from the block is turned into
        // null.
        return try { block(db) } catch (_: Exception) { null } finally { try { db.close() } catch (_: Exception) {} }
    }

    private fun achieveInDb(id: Int, db: SQLiteDatabase): Boolean {
        val cv = ContentValues().apply {
            put("achieved", 1); put("achieved_at", System.currentTimeMillis()); put("progress", 100)
        }
        // The guard makes this one-shot: a second call on an achieved or abandoned goal updates
        // zero rows and returns false.
        return db.update(TABLE, cv, "id=? AND IFNULL(abandoned,0)=0 AND IFNULL(achieved,0)=0", arrayOf(id.toString())) > 0
    }

    private fun plusInDb(id: Int, db: SQLiteDatabase): Boolean {
        db.rawQuery("SELECT IFNULL(target_amount,0), IFNULL(done_amount,0), " +
                (if (columnNames(db).contains("progress_step")) "IFNULL(progress_step,1)" else "1") +
                ", IFNULL(achieved,0), IFNULL(abandoned,0) FROM entries WHERE id=?", arrayOf(id.toString())).use { c ->
            if (!c.moveToFirst()) return false
            // A stored step of 0 or less is raised to 1, so a plus always moves forward.
            val tgt = c.getInt(0); val done = c.getInt(1); val step = c.getInt(2).coerceAtLeast(1)
            val ach = c.getInt(3)==1; val aban = c.getInt(4)==1
            // Only open goals with a positive target can advance, which also keeps the division
            // below away from zero.
            if (ach || aban || tgt <= 0) return false
            val newDone = (done + step).coerceAtLeast(0)
            // Worked example: target 10, done 3, step 2 gives newDone 5 and progress 50; the Long
            // product avoids overflow, and the result is capped at 100 once done passes target.
            val pct = ((newDone.toLong()*100)/tgt).toInt().coerceAtMost(100)
            val cv = ContentValues().apply { put("done_amount", newDone); put("progress", pct) }
            return db.update(TABLE, cv, "id=?", arrayOf(id.toString())) > 0
        }
    }

    // ════════════════════════════════════════
    //  filtering & selection
    // ════════════════════════════════════════

    fun refreshFromDb(context: Context, langOverride: String? = null) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // An explicit override wins, then the stored language, then "zh"; the chosen value is
        // saved back below so later refreshes keep it.
        val lang = langOverride ?: prefs.getString("lang", "zh") ?: "zh"
        val now = Calendar.getInstance()
        val candidates = loadCandidates(context, now, lang)
        // Only the first four after sorting are shown, but KEY_COUNT stores how many candidates
        // there were in total.
        val selected = select(candidates).take(4)

        // The four arrays are parallel, so index i in each one describes the same goal.
        val titles = JSONArray(); val ids = JSONArray(); val remains = JSONArray(); val targets = JSONArray()
        for (g in selected) {
            titles.put(g.title); ids.put(g.id); remains.put(g.remain); targets.put(g.hasTarget)
        }
        prefs.edit()
            .putString("titles", titles.toString()).putString("ids", ids.toString())
            .putString("remains", remains.toString()).putString("targets", targets.toString())
            .putString(KEY_COUNT, candidates.size.toString()).putString("lang", lang)
            .apply()
    }

    private fun loadCandidates(context: Context, now: Calendar, lang: String): List<WidgetGoal> {
        return withDb(context) { db -> loadCandidatesRows(now, context, lang, db) } ?: emptyList()
    }

    private fun loadCandidatesRows(now: Calendar, context: Context, lang: String, db: SQLiteDatabase): List<WidgetGoal>? {
        val cols = columnNames(db)
        // Missing optional columns are selected as NULL, or as 0 for created_at, so the cursor
        // always has the same column names.
        val sql = """
                SELECT id, title, span,
                  ${columnExpr(cols, "created_at", "created_at", "0")},
                  ${columnExpr(cols, "period_start", "period_start")},
                  ${columnExpr(cols, "custom_value", "custom_value")},
                  ${columnExpr(cols, "custom_unit", "custom_unit")},
                  ${columnExpr(cols, "custom_start", "custom_start")},
                  ${columnExpr(cols, "target_amount", "target_amount")},
                  IFNULL(achieved,0) AS achieved,
                  IFNULL(abandoned,0) AS abandoned
                FROM entries
                WHERE IFNULL(abandoned,0)=0 AND IFNULL(achieved,0)=0
            """.trimIndent()
        return db.rawQuery(sql, null).use { c ->
            val rows = mutableListOf<WidgetGoal>()
            val iId = c.getColumnIndex("id"); val iTitle = c.getColumnIndex("title")
            val iSpan = c.getColumnIndex("span"); val iCreated = c.getColumnIndex("created_at")
            val iPS = c.getColumnIndex("period_start"); val iCV = c.getColumnIndex("custom_value")
            val iCU = c.getColumnIndex("custom_unit"); val iCS = c.getColumnIndex("custom_start")
            val iTA = c.getColumnIndex("target_amount")
            while (c.moveToNext()) {
                // A NULL span is treated as a yearly goal.
                val span = c.getString(iSpan) ?: "year"
                // Only a NULL value falls back to now; when the column is missing, the 0 fallback
                // is read as epoch time.
                val createdAt = if (c.isNull(iCreated)) System.currentTimeMillis() else c.getLong(iCreated)
                val periodStart = if (c.isNull(iPS)) null else c.getLong(iPS)
                val customValue = if (c.isNull(iCV)) null else c.getDouble(iCV)
                val customUnit = if (c.isNull(iCU)) null else c.getString(iCU)
                val customStart = if (c.isNull(iCS)) null else c.getString(iCS)
                val deadline = displayDeadline(
                    span, periodStart, createdAt, customValue, customUnit, parseIso(customStart))
                // Goals whose deadline has passed are dropped. Goals with no computable deadline
                // (null) stay, and their text shows days elapsed instead.
                if (deadline != null && now.timeInMillis >= deadline) continue
                val remain = formatRemain(context, lang, span, now, deadline, createdAt)
                val hasTarget = if (c.isNull(iTA)) false else c.getInt(iTA) > 0
                rows.add(WidgetGoal(
                    c.getInt(iId),
                    c.getString(iTitle) ?: "",
                    remain,
                    hasTarget,
                    span, createdAt, deadline,
                ))
            }
            rows
        }
    }

    private fun select(goals: List<WidgetGoal>): List<WidgetGoal> {
        // Order: span rank, then the earliest end (goals with no end come last), then the newest
        // created first.
        return goals.sortedWith(compareBy<WidgetGoal> { SPAN_ORDER[it.span] ?: 6 }
            .thenBy { it.endAt ?: Long.MAX_VALUE }
            .thenByDescending { it.createdAt },
        )
    }

    fun displayDeadline(
        span: String, periodStart: Long?, createdAt: Long,
        customValue: Double?, customUnit: String?, customStart: Long?,
    ): Long? {
        // periodStart is a yyyymmdd day key; without one the period is anchored to the local
        // midnight of the creation day.
        val pStart = if (periodStart != null) fromDayKey(periodStart) else dayStart(createdAt)
        return when (span) {
            "custom" -> relativeEnd(customStart ?: createdAt, customValue, customUnit)
            "y5" -> addYearsClamped(createdAt, 5)
            "week" -> addDays(weekStart(pStart), 7)
            "month" -> monthStart(pStart, 1)
            "year" -> yearStart(pStart, 1)
            "day" -> addDays(pStart, 1)
            else -> null
        }
    }

    private fun relativeEnd(start: Long, value: Double?, unit: String?): Long? {
        // Values of zero or less, above one million, or with no unit yield no deadline.
        if (value == null || value <= 0 || value > 1000000 || unit == null) return null
        val unitLower = unit.trim().lowercase()
        val secPer = when (unitLower) {
            "hour", "hours", "hr", "hrs", "h", "小时", "时" -> 3600.0
            "day", "days", "d", "天", "日" -> 86400.0
            "week", "weeks", "w", "周", "星期" -> 604800.0
            "minute", "minutes", "mins", "min", "分钟", "分" -> 60.0
            else -> null
        }
        if (secPer != null) {
            // Worked example: 1.5 hours gives 3600 × 1.5 × 1000 = 5,400,000 ms after start.
            val delta = (secPer * value * 1000).toLong()
            return if (delta < 1) null else start + delta
        }
        val wholeMonths = when (unitLower) {
            "month", "months", "月", "个月" -> if (value == value.toInt().toDouble()) value.toInt() else null
            "y", "year", "years", "年" -> if (value == value.toInt().toDouble()) value.toInt()*12 else null
            else -> null
        }
        if (wholeMonths != null) {
            val c = Calendar.getInstance()
            c.timeInMillis = start
            c.add(Calendar.MONTH, wholeMonths)
            return c.timeInMillis
        }
        return null
    }

    private fun formatRemain(context: Context, lang: String, span: String, now: Calendar, deadline: Long?, createdAt: Long): String {
        val en = lang == "en"
        if (deadline == null) {
            // Elapsed time is counted in whole local days from creation and shown as at least 0.
            val elapsed = daysBetween(dayStart(createdAt), dayStart(now.timeInMillis))
            return context.getString(if (en) R.string.widget_elapsed_days_en else R.string.widget_elapsed_days_zh, if (elapsed<0) 0 else elapsed)
        }
        if (now.timeInMillis >= deadline) return context.getString(if (en) R.string.widget_ended_en else R.string.widget_ended_zh)
        val lastDay = lastInclusiveDay(deadline)
        val days = daysBetween(dayStart(now.timeInMillis), lastDay)
        // On the last day of a "day" goal the text switches to whole hours. For example, a
        // deadline at the next midnight with now at 15:30 gives 8 hours; under one hour it falls
        // through to "due today".
        if (days <= 0 && span == "day") {
            val hours = ((deadline - now.timeInMillis) / 3600000L).toInt()
            if (hours >= 1) return context.getString(if (en) R.string.widget_remain_hours_en else R.string.widget_remain_hours_zh, hours)
        }
        if (days <= 0) return context.getString(if (en) R.string.widget_due_today_en else R.string.widget_due_today_zh)
        return context.getString(if (en) R.string.widget_remain_days_en else R.string.widget_remain_days_zh, days)
    }

    private fun lastInclusiveDay(deadline: Long): Long {
        val c = Calendar.getInstance(); c.timeInMillis = deadline
        // A deadline at exactly midnight is an exclusive end, so the previous day is the last day
        // that still counts.
        val isStartOfDay = c.get(Calendar.HOUR_OF_DAY)==0 && c.get(Calendar.MINUTE)==0 &&
                c.get(Calendar.SECOND)==0 && c.get(Calendar.MILLISECOND)==0
        if (isStartOfDay) return addDays(dayStart(deadline), -1)
        return dayStart(deadline)
    }

    // ════════════════════════════════════════
    //  column helpers
    // ════════════════════════════════════════

    private fun columnNames(db: SQLiteDatabase): Set<String> {
        val names = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info($TABLE)", null).use { c ->
            val ni = c.getColumnIndex("name")
            while (c.moveToNext()) names.add(c.getString(ni))
        }
        return names
    }

    private fun columnExpr(cols: Set<String>, col: String, alias: String, fallback: String = "NULL") =
        if (cols.contains(col)) "$col AS $alias" else "$fallback AS $alias"

    // ════════════════════════════════════════
    //  time helpers
    // ════════════════════════════════════════

    fun dayStart(ms: Long) = Calendar.getInstance().also { it.timeInMillis = ms; it[Calendar.HOUR_OF_DAY]=0; it[Calendar.MINUTE]=0; it[Calendar.SECOND]=0; it[Calendar.MILLISECOND]=0 }.timeInMillis
    private fun fromDayKey(key: Long): Long {
        // The key splits by division: key/10000 is the year, (key/100)%100 the month, and key%100
        // the day. The month is then shifted down by one because Calendar months start at 0.
        val y = (key/10000).toInt(); val m = ((key/100)%100).toInt(); val d = (key%100).toInt()
        return Calendar.getInstance().also { it.clear(); it.set(y, m-1, d, 0, 0, 0); it[Calendar.MILLISECOND]=0 }.timeInMillis
    }
    private fun addDays(ms: Long, days: Int) = Calendar.getInstance().also { it.timeInMillis = ms; it.add(Calendar.DAY_OF_MONTH, days) }.timeInMillis
    private fun weekStart(ms: Long): Long {
        val c = Calendar.getInstance(); c.timeInMillis = ms; val dow = c.get(Calendar.DAY_OF_WEEK) // 1=Sun
        // DAY_OF_WEEK is 1 for Sunday, so (dow+5)%7 is 0 on Monday and 6 on Sunday, and weeks
        // therefore start on Monday.
        val diff = (dow + 5) % 7; return addDays(dayStart(ms), -diff)
    }
    /**
     * Truncates to the first of the month and then adds months, so monthStart(x, 1) is the start
     * of the next month.
     */
    private fun monthStart(ms: Long, months: Int) = Calendar.getInstance().also { it.timeInMillis = ms; it[Calendar.DAY_OF_MONTH]=1; it[Calendar.HOUR_OF_DAY]=0; it[Calendar.MINUTE]=0; it[Calendar.SECOND]=0; it[Calendar.MILLISECOND]=0; it.add(Calendar.MONTH, months) }.timeInMillis
    private fun yearStart(ms: Long, years: Int) = Calendar.getInstance().also { it.timeInMillis = ms; it[Calendar.MONTH]=Calendar.JANUARY; it[Calendar.DAY_OF_MONTH]=1; it[Calendar.HOUR_OF_DAY]=0; it[Calendar.MINUTE]=0; it[Calendar.SECOND]=0; it[Calendar.MILLISECOND]=0; it.add(Calendar.YEAR, years) }.timeInMillis
    private fun addYearsClamped(ms: Long, years: Int) = Calendar.getInstance().also { it.timeInMillis = ms; it.add(Calendar.YEAR, years) }.timeInMillis
    /**
     * Rounding means a 23- or 25-hour day around a clock change still counts as one day.
     */
    private fun daysBetween(from: Long, to: Long) = Math.round((dayStart(to) - dayStart(from)) / 86400000.0).toInt()

    fun parseIso(iso: String?): Long? {
        if (iso == null || iso.isBlank()) return null
        val m = TS_PATTERN.matcher(iso)
        if (m.find()) {
            // clear() resets all fields first, so the milliseconds and any fields not set below
            // are zero. The parsed time is read in the device's local time zone.
            val c = Calendar.getInstance(); c.clear()
            c.set(m.group(1).toInt(), m.group(2).toInt()-1, m.group(3).toInt(),
                m.group(4).toInt(), m.group(5).toInt(), m.group(6).toInt()); c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        return null
    }
}
