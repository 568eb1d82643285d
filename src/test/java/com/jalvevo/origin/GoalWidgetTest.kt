/*
 * Robolectric tests that drive the goal widget and MainActivity against real rows in origin.db.
 * Before each test the default time zone is replaced so the local clock reads 12:30, and after
 * each test the original zone is restored. Rows are inserted with goal(), and widgets are placed
 * through the shadow AppWidgetManager. Assertions read the painted views by id, the database
 * through value(), and the database-changed broadcasts that were sent. click and send idle the
 * main looper, so queued main-thread work has run before anything is checked.
 */
package com.jalvevo.origin

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GoalWidgetTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()
    /**
     * Milliseconds in 24 hours, used by the clock and day arithmetic below.
     */
    private val day = 86400000L

    /**
     * At 12:30 local time, a goal ending at midnight has 11 h 30 min left, which the first test
     * expects to be shown as "剩 11 小时".
     */
    @Before fun setUp() = atLocalTime(12, 30)
    /**
     * Tests replace the default zone, so the zone saved at construction is put back.
     */
    @After fun tearDown() = TimeZone.setDefault(zone)

    /**
     * Of the eight rows, the achieved, abandoned and 2020 day goals are left out, which leaves
     * five active goals. Four of them fill the rows in the asserted order, and Later, with 10 days
     * left, is the single goal counted in widget_more.
     */
    @Test fun widgetShowsActiveGoalsInOrder() {
        goal("Year", "year", "period_start" to dayKey(0))
        goal("Later", "custom", "custom_value" to 10, "custom_unit" to "days", "custom_start" to iso(now()))
        goal("Sooner", "custom", "custom_value" to 3, "custom_unit" to "天", "custom_start" to iso(now()))
        goal("Run", "day", "period_start" to dayKey(0), "target_amount" to 5)
        goal("Week", "week", "period_start" to dayKey(0))
        goal("Done", "day", "period_start" to dayKey(0), "achieved" to 1)
        goal("Dropped", "day", "period_start" to dayKey(0), "abandoned" to 1)
        goal("Expired", "day", "period_start" to 20200101)
        val view = placeWidget()
        assertEquals(listOf("Run", "Week", "Year", "Sooner"), titles(view))
        assertEquals("剩 11 小时", text(view, R.id.widget_remain1))
        assertEquals("剩 3 天", text(view, R.id.widget_remain4))
        assertEquals("另有 1 个", text(view, R.id.widget_more))
        assertEquals("目标", text(view, R.id.widget_title))
        // Only Run has a target_amount, so the plus button shows on row 1 and stays gone on row 2
        // (Week).
        assertEquals(View.VISIBLE, view.at(R.id.widget_plus1).visibility)
        assertEquals(View.GONE, view.at(R.id.widget_plus2).visibility)
        assertEquals(0xFF111111.toInt(), (view.at(R.id.widget_title) as TextView).currentTextColor)
    }

    /**
     * The first placement runs before any helper opens origin.db, so the widget is painted with no
     * database at all. After that, a table holding only an achieved goal must give the same empty
     * text.
     */
    @Test fun widgetWithoutGoalsOrDatabaseShowsEmptyText() {
        val view = placeWidget()
        assertEquals("暂无进行中的目标", text(view, R.id.widget_more))
        assertEquals(emptyList<String>(), titles(view))
        goal("Done", "day", "period_start" to dayKey(0), "achieved" to 1)
        assertEquals("暂无进行中的目标", text(placeWidget(), R.id.widget_more))
    }

    @Test @Config(qualifiers = "night")
    fun nightModePaintsDarkColours() {
        val view = placeWidget()
        // Under the night qualifier the title text turns light and the root background uses the
        // dark drawable.
        assertEquals(0xFFF2F1EE.toInt(), (view.at(R.id.widget_title) as TextView).currentTextColor)
        assertEquals(R.drawable.widget_bg_dark, shadowOf(view.at(R.id.widget_root).background).createdFromResId)
    }

    @Test fun widgetLinksOpenMainActivity() {
        val id = goal("Run", "day", "period_start" to dayKey(0))
        val view = placeWidget()
        // Each click must start MainActivity with that link, and the goal's title and remaining
        // time both carry the goal's id. nextStartedActivity takes one started intent per pass.
        for ((viewId, uri) in listOf(R.id.widget_root to "jalvevo://home", R.id.widget_add to "jalvevo://newDay",
                R.id.widget_title1 to "jalvevo://goal?id=$id", R.id.widget_remain1 to "jalvevo://goal?id=$id")) {
            view.at(viewId).performClick()
            val started = shadowOf(context).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals(uri, started.dataString)
        }
    }

    /**
     * A check click sets achieved and progress 100, drops the row from the widget and sends one
     * change broadcast. Sending ACHIEVE again for the same goal must send none and leave
     * achieved_at untouched.
     */
    @Test fun checkButtonAchievesAndRepaintsOnce() {
        val id = goal("Run", "day", "period_start" to dayKey(0))
        goal("Read", "week", "period_start" to dayKey(0))
        val widgetId = placeWidgetId()
        click(widgetView(widgetId), R.id.widget_check1)
        assertEquals(1, value("SELECT achieved FROM entries WHERE id=$id"))
        assertEquals(100, value("SELECT progress FROM entries WHERE id=$id"))
        assertEquals(listOf("Read"), titles(widgetView(widgetId)))
        assertEquals(1, dbChangedBroadcasts())
        val achievedAt = value("SELECT achieved_at FROM entries WHERE id=$id")
        send(GoalWidgetActionReceiver.ACTION_ACHIEVE, id)
        assertEquals(1, dbChangedBroadcasts())
        assertEquals(achievedAt, value("SELECT achieved_at FROM entries WHERE id=$id"))
    }

    @Test fun plusButtonStepsProgress() {
        // Target 8, done 5, step 2: the first plus gives 7 and 7/8 = 87.5%, stored as 87. The
        // second gives 9, which is over the target, so progress stays at 100.
        val id = goal("Pages", "day", "period_start" to dayKey(0), "target_amount" to 8, "done_amount" to 5, "progress_step" to 2)
        val view = placeWidget()
        click(view, R.id.widget_plus1)
        assertEquals(7, value("SELECT done_amount FROM entries WHERE id=$id"))
        assertEquals(87, value("SELECT progress FROM entries WHERE id=$id"))
        click(view, R.id.widget_plus1)
        assertEquals(9, value("SELECT done_amount FROM entries WHERE id=$id"))
        assertEquals(100, value("SELECT progress FROM entries WHERE id=$id"))
        assertEquals(2, dbChangedBroadcasts())
    }

    @Test fun plusRules() {
        // A step of 0 still adds 1, so a null done_amount becomes 1 of 4, which is 25%.
        val zeroStep = goal("Zero", "day", "target_amount" to 4, "progress_step" to 0)
        val noTarget = goal("Free", "day")
        val achieved = goal("Won", "day", "target_amount" to 4, "achieved" to 1)
        val abandoned = goal("Gone", "day", "target_amount" to 4, "abandoned" to 1)
        send(GoalWidgetActionReceiver.ACTION_PLUS, zeroStep)
        assertEquals(1, value("SELECT done_amount FROM entries WHERE id=$zeroStep"))
        assertEquals(25, value("SELECT progress FROM entries WHERE id=$zeroStep"))
        // Plus on a goal with no target, or on an achieved or abandoned goal, changes nothing.
        // Together with the ignored ACHIEVE on the abandoned goal, the only broadcast comes from
        // zeroStep.
        for (id in listOf(noTarget, achieved, abandoned)) send(GoalWidgetActionReceiver.ACTION_PLUS, id)
        assertEquals(0, value("SELECT SUM(IFNULL(done_amount,0)) FROM entries WHERE id<>$zeroStep"))
        send(GoalWidgetActionReceiver.ACTION_ACHIEVE, abandoned)
        assertEquals(0, value("SELECT achieved FROM entries WHERE id=$abandoned"))
        assertEquals(1, dbChangedBroadcasts())
    }

    /**
     * The language passed to reloadAndPaint switches the widget's strings, and "d" is read as
     * days. The choice also holds for a widget placed later. With one goal and no overflow,
     * widget_more reads as a total.
     */
    @Test fun reloadAndPaintSetsLanguage() {
        goal("Later", "custom", "custom_value" to 10, "custom_unit" to "d", "custom_start" to iso(now()))
        val widgetId = placeWidgetId()
        GoalWidgetStore.reloadAndPaint(context, "en")
        val view = widgetView(widgetId)
        assertEquals("Goals", text(view, R.id.widget_title))
        assertEquals("10 days left", text(view, R.id.widget_remain1))
        assertEquals("1 active", text(view, R.id.widget_more))
        assertEquals("1 active", text(placeWidget(), R.id.widget_more))
        GoalWidgetStore.reloadAndPaint(context, "zh")
        assertEquals("共 1 个", text(widgetView(widgetId), R.id.widget_more))
    }

    @Test fun goalsOrderBySpanThenDeadlineThenNewest() {
        // Unknown span foo is the goal counted in "另有 1 个". New and Old have no custom value, so
        // New's row shows the time since creation, one day, and it is listed before the older Old.
        goal("Unknown", "foo")
        goal("Old", "custom", "created_at" to now() - 5 * day)
        goal("New", "custom", "created_at" to now() - day)
        goal("Five", "y5")
        goal("Soon", "custom", "custom_value" to 2, "custom_unit" to "weeks", "custom_start" to iso(now()))
        val view = placeWidget()
        assertEquals(listOf("Soon", "Five", "New", "Old"), titles(view))
        assertEquals("已过 1 天", text(view, R.id.widget_remain3))
        assertEquals("另有 1 个", text(view, R.id.widget_more))
    }

    @Test fun remainingTimeBranches() {
        // At 23:30, Tonight ends in 30 min and Minutes in 20 min, and both read as due today.
        // Hours ends at 01:00 tomorrow, 1.5 h away. Midnight ends at the start of the day after
        // tomorrow, 24.5 h away. Both of the last two read as 1 day, and the four are listed in
        // that deadline order.
        atLocalTime(23, 30)
        goal("Tonight", "day", "period_start" to dayKey(0))
        goal("Minutes", "custom", "custom_value" to 20, "custom_unit" to "min", "custom_start" to iso(now()))
        goal("Midnight", "custom", "custom_value" to 2, "custom_unit" to "days", "custom_start" to iso(dayStart(0)))
        goal("Hours", "custom", "custom_value" to 1.5, "custom_unit" to "hours", "custom_start" to iso(now()))
        val view = placeWidget()
        assertEquals(listOf("Tonight", "Minutes", "Hours", "Midnight"), titles(view))
        assertEquals(listOf("今天到期", "今天到期", "剩 1 天", "剩 1 天"),
            listOf(R.id.widget_remain1, R.id.widget_remain2, R.id.widget_remain3, R.id.widget_remain4).map { text(view, it) })
    }

    @Test fun remainingDaysCountWholeDaysAcrossSpringForward() {
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        val autumn = Calendar.getInstance().apply { add(Calendar.DATE, 100) }
        // Builds a zone with the current raw offset whose daylight time starts at 01:00 tomorrow
        // and ends 100 days on. A day-of-week of 0 makes each rule an exact date. A 3-day goal
        // then spans a 23-hour day, yet it must still show 3 whole days.
        TimeZone.setDefault(SimpleTimeZone(TimeZone.getDefault().rawOffset, "dst", tomorrow[Calendar.MONTH], tomorrow[Calendar.DATE], 0,
            3600000, autumn[Calendar.MONTH], autumn[Calendar.DATE], 0, 3600000))
        goal("Trip", "custom", "custom_value" to 3, "custom_unit" to "days", "custom_start" to iso(now()))
        assertEquals("剩 3 天", text(placeWidget(), R.id.widget_remain1))
    }

    @Test fun displayDeadlineRules() {
        val s = GoalWidgetStore
        val created = s.parseIso("2026-02-11 15:20:00")!!
        fun at(iso: String) = s.parseIso(iso)
        // 11 Feb 2026 is a Wednesday, so a week ends at Monday 16 Feb, and a week starting on
        // Sunday 15 Feb also ends there. A month with no period_start falls back to created_at.
        assertEquals(at("2026-02-12 00:00:00"), s.displayDeadline("day", 20260211, 0, null, null, null))
        assertEquals(at("2026-02-16 00:00:00"), s.displayDeadline("week", 20260211, 0, null, null, null))
        assertEquals(at("2026-02-16 00:00:00"), s.displayDeadline("week", 20260215, 0, null, null, null))
        assertEquals(at("2026-03-01 00:00:00"), s.displayDeadline("month", null, created, null, null, null))
        assertEquals(at("2027-01-01 00:00:00"), s.displayDeadline("year", 20261231, 0, null, null, null))
        assertEquals(at("2031-02-11 15:20:00"), s.displayDeadline("y5", null, created, null, null, null))
        // The unit is trimmed and matched without case: 15:20 plus 1.5 h gives 16:50. One month
        // from custom_start 31 Jan lands on 28 Feb, and custom_start takes precedence over
        // created.
        assertEquals(at("2026-02-11 16:50:00"), s.displayDeadline("custom", null, created, 1.5, " Hours ", null))
        assertEquals(at("2026-02-28 00:00:00"), s.displayDeadline("custom", null, created, 1.0, "month", at("2026-01-31 00:00:00")))
        assertEquals(at("2028-02-11 15:20:00"), s.displayDeadline("custom", null, created, 2.0, "年", null))
        // A fractional month, a zero value, 2,000,000 days, an unknown unit, a missing value and
        // an unknown span all give no deadline.
        for ((value, unit) in listOf(1.5 to "months", 0.0 to "days", 2000000.0 to "days", 3.0 to "fortnight", null to "days"))
            assertNull(s.displayDeadline("custom", null, created, value, unit, null))
        assertNull(s.displayDeadline("someday", 20260211, created, null, null, null))
    }

    @Test fun parseIsoRules() {
        // The expected instant is in the local zone, so the Z and +08:00 suffixes are ignored. The
        // fraction and the leading text are dropped, and a time without seconds is rejected.
        val c = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 4, 5, 6, 7) }
        assertEquals(c.timeInMillis, GoalWidgetStore.parseIso("2026-03-04T05:06:07.891Z"))
        assertEquals(c.timeInMillis, GoalWidgetStore.parseIso("at 2026-03-04 05:06:07+08:00"))
        for (bad in listOf(null, " ", "2026-03-04 05:06")) assertNull(GoalWidgetStore.parseIso(bad))
    }

    @Test fun appShowsLinkedGoalOrActiveGoals() {
        // Run has no period_start and is still listed. Won is achieved, so the plain launch
        // without a link lists only Run and Read. newIntent on the same activity then switches it
        // to Run's page.
        val run = goal("Run", "day", "progress" to 40)
        goal("Read", "week")
        goal("Won", "week", "achieved" to 1)
        click(placeWidget(), R.id.widget_title1)
        assertEquals("Run · 40%", goalsText(startApp(shadowOf(context).nextStartedActivity)))
        assertEquals("Goal not found", goalsText(startApp(Intent(Intent.ACTION_VIEW, Uri.parse("jalvevo://goal?id=99")))))
        val launcher = Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java)).setup()
        assertEquals("Run · 40%\nRead · 0%", goalsText(launcher.get()))
        launcher.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jalvevo://goal?id=$run")))
        assertEquals("Run · 40%", goalsText(launcher.get()))
    }

    @Test fun appAddsDayGoalThatWidgetShows() {
        val widgetId = placeWidgetId()
        // The newDay link must focus the title field. A blank title must only set the error, and a
        // valid one must insert a day row that the already-placed widget shows with its plus
        // button.
        click(widgetView(widgetId), R.id.widget_add)
        val app = startApp(shadowOf(context).nextStartedActivity)
        val title = app.window.decorView.at(R.id.goal_title) as EditText
        assertTrue(title.hasFocus())
        title.setText("  ")
        app.window.decorView.at(R.id.goal_add).performClick()
        assertEquals("Enter a title", title.error.toString())
        assertEquals(0, value("SELECT COUNT(*) FROM entries"))
        title.setText("Walk")
        (app.window.decorView.at(R.id.goal_target) as EditText).setText("3")
        app.window.decorView.at(R.id.goal_add).performClick()
        assertEquals(dayKey(0), value("SELECT period_start FROM entries WHERE title='Walk' AND span='day' AND target_amount=3 AND progress=0"))
        assertEquals(listOf("Walk"), titles(widgetView(widgetId)))
        assertEquals(View.VISIBLE, widgetView(widgetId).at(R.id.widget_plus1).visibility)
        assertEquals("", title.text.toString())
        assertEquals("Walk · 0%", goalsText(app))
    }

    @Test fun appRefreshesWhenWidgetAchieves() {
        goal("Run", "day", "period_start" to dayKey(0))
        goal("Read", "week", "period_start" to dayKey(0))
        // The check click on the widget broadcasts the change, and the started app re-renders its
        // home list without Run.
        val app = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("jalvevo://home")))
        click(placeWidget(), R.id.widget_check1)
        assertEquals("Read · 0%", goalsText(app))
    }

    // ── helpers ──

    private fun startApp(intent: Intent): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private fun goalsText(app: MainActivity) = text(app.window.decorView, R.id.goal_list)

    /** Puts this machine's clock at the given local time of day, whatever the real zone. */
    private fun atLocalTime(hour: Int, minute: Int) {
        // Picks the zone offset in [-12 h, +12 h) that makes local time equal hour:minute.
        // Example: at 20:00 UTC with a target of 12:30, 12:30 − 20:00 = −7.5 h. Adding 36 h gives
        // 28.5 h, which is 4.5 h mod 24 h, and subtracting 12 h gives −7.5 h, so 20:00 − 7:30 =
        // 12:30.
        val offset = ((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day + day + day / 2) % day - day / 2
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
    }

    private fun now() = System.currentTimeMillis()
    private fun dayStart(days: Int) = GoalWidgetStore.dayStart(now()) + days * day
    /**
     * Local time without an offset, in the layout that parseIso reads.
     */
    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ms)
    /**
     * Same yyyyMMdd number form that MainActivity writes to period_start.
     */
    private fun dayKey(days: Int) = SimpleDateFormat("yyyyMMdd").format(dayStart(days)).toLong()

    /**
     * Applies the schema on every open, so rows can be inserted before MainActivity has ever run.
     */
    private fun db(): SQLiteDatabase = context.openOrCreateDatabase("origin.db", Context.MODE_PRIVATE, null)
        .apply { execSQL(MainActivity.SCHEMA) }

    private fun goal(title: String, span: String, vararg values: Pair<String, Any?>): Int = db().use { db ->
        val cv = ContentValues().apply {
            put("title", title); put("span", span); put("created_at", now())
            // Values go in as text or null, and SQLite's INTEGER and REAL column affinities
            // convert numeric text back to numbers. A key given here, such as created_at, replaces
            // the value put above.
            for ((k, v) in values) put(k, v?.toString())
        }
        // The new rowid, which the tests use as the goal id in links and broadcasts.
        db.insert("entries", null, cv).toInt()
    }

    private fun value(sql: String): Long = db().use { db -> db.rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) } }
    /**
     * Lets the tests compare Int expectations against the Long that value() returns.
     */
    private fun assertEquals(expected: Int, actual: Long) = assertEquals(expected.toLong(), actual)

    private fun placeWidgetId() = shadowOf(AppWidgetManager.getInstance(context))
        .createWidget(GoalHomeWidgetProvider::class.java, R.layout.goal_home_widget)
    private fun placeWidget() = widgetView(placeWidgetId())
    /**
     * Called again after each action, so the assertions see the widget's latest painting.
     */
    private fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    private fun View.at(id: Int): View = findViewById<View>(id)!!
    private fun text(view: View, id: Int) = (view.at(id) as TextView).text.toString()
    /**
     * Only rows whose container is visible count, so hidden rows give no title.
     */
    private fun titles(view: View) = listOf(R.id.widget_row1 to R.id.widget_title1, R.id.widget_row2 to R.id.widget_title2,
        R.id.widget_row3 to R.id.widget_title3, R.id.widget_row4 to R.id.widget_title4)
        .filter { view.at(it.first).visibility == View.VISIBLE }.map { text(view, it.second) }

    private fun click(view: View, id: Int) {
        view.at(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun send(action: String, id: Int) {
        context.sendBroadcast(Intent(context, GoalWidgetActionReceiver::class.java).setAction(action).putExtra(GoalWidgetActionReceiver.EXTRA_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts over every broadcast sent so far in the test, so the expected numbers are running
     * totals.
     */
    private fun dbChangedBroadcasts() = shadowOf(context).broadcastIntents.count { it.action == GoalWidgetActionReceiver.ACTION_DB_CHANGED }
}
