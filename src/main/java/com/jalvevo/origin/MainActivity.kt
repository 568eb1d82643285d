/*
 * Lets the user view and add goals kept in the entries table of the app's private origin.db, and
 * keeps the text on screen in step with changes made from the widget. onCreate binds the views,
 * creates the table if needed and renders the link of the launching intent. onNewIntent does the
 * same for links that arrive later. While the activity is started, a receiver for the
 * database-changed action re-renders the last link, which is kept in shown. add inserts a row,
 * repaints the widgets through GoalWidgetStore, then switches back to the active list.
 */
package com.jalvevo.origin

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App entry that the widget's links open: `jalvevo://goal?id=N` shows goal N, `jalvevo://newDay`
 * puts the focus in the new goal's title, `jalvevo://home` or no link shows the active goals.
 */
class MainActivity : Activity() {

    private lateinit var titleField: EditText
    private lateinit var targetField: EditText
    private lateinit var goalsView: TextView
    // The link on screen, shown again when the widget changes the database.
    private var shown: Uri? = null

    /**
     * Re-renders shown rather than the default list, so a goal page stays on that goal after the
     * widget edits the database.
     */
    private val dbChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = show(shown)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        titleField = findViewById<EditText>(R.id.goal_title)!!
        targetField = findViewById<EditText>(R.id.goal_target)!!
        goalsView = findViewById<TextView>(R.id.goal_list)!!
        findViewById<TextView>(R.id.goal_add)!!.setOnClickListener { add() }
        // The table has to exist before open's first query, and IF NOT EXISTS keeps repeated
        // launches from failing.
        openDb().use { it.execSQL(SCHEMA) }
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return the newest link, not the one the
        // activity was created with.
        setIntent(intent)
        open(intent)
    }

    override fun onStart() {
        super.onStart()
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not received.
        registerReceiver(dbChanged, IntentFilter(GoalWidgetActionReceiver.ACTION_DB_CHANGED), RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        unregisterReceiver(dbChanged)
        super.onStop()
    }

    private fun open(intent: Intent) {
        show(intent.data)
        // A newDay link also reaches show, and because its host is not goal it lists the active
        // goals under the focused title field.
        if (intent.data?.host == "newDay") titleField.requestFocus()
    }

    /** Goal N for a `goal?id=N` link, else the active goals, one a line with its progress. */
    private fun show(link: Uri?) {
        shown = link
        // Only the goal host reads id. A goal link without an id parameter falls back to the
        // active list, and the id string is passed as a bound argument, not spliced into the SQL.
        val id = if (link?.host == "goal") link.getQueryParameter("id") else null
        // IFNULL treats null progress, achieved and abandoned as 0, so rows written without those
        // columns count as active at 0%.
        val lines = openDb().use { db ->
            db.rawQuery("SELECT title, IFNULL(progress,0) FROM entries WHERE " +
                    (if (id != null) "id=?" else "IFNULL(achieved,0)=0 AND IFNULL(abandoned,0)=0 ORDER BY id"),
                id?.let { arrayOf(it) }).use { c ->
                generateSequence { if (c.moveToNext()) getString(R.string.main_goal_line, c.getString(0), c.getInt(1)) else null }
                    .joinToString("\n")
            }
        }
        // The message for an empty result depends on the link. A goal link with no matching row,
        // e.g. id=99, gives the missing text. Otherwise the no-goals text is shown.
        goalsView.text = lines.ifEmpty { getString(if (id != null) R.string.main_goal_missing else R.string.main_no_goals) }
    }

    /** Saves a new day goal, repaints the placed widgets and shows the active goals. */
    private fun add() {
        val title = titleField.text.toString().trim()
        // A title that is blank after trimming only sets the field error, so no row is inserted.
        if (title.isEmpty()) {
            titleField.error = getString(R.string.main_title_required)
            return
        }
        val now = System.currentTimeMillis()
        val cv = ContentValues().apply {
            put("title", title); put("span", "day"); put("created_at", now)
            // Today's local date stored as a yyyyMMdd number, e.g. 11 Feb 2026 becomes 20260211.
            // Locale.US keeps the digits ASCII so toLong can parse them.
            put("period_start", SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(now)).toLong())
            // An empty or non-numeric target leaves target_amount unset.
            targetField.text.toString().toIntOrNull()?.let { put("target_amount", it) }
            put("done_amount", 0); put("progress", 0)
        }
        openDb().use { it.insert("entries", null, cv) }
        // The widgets are repainted before the fields are cleared and the list is shown again.
        GoalWidgetStore.reloadAndPaint(this)
        titleField.text.clear()
        targetField.text.clear()
        // Passing null switches to the active list even when a goal page was shown before.
        show(null)
    }

    /**
     * Both this activity and the tests open the database by this file name.
     */
    private fun openDb(): SQLiteDatabase = openOrCreateDatabase("origin.db", MODE_PRIVATE, null)

    companion object {
        /** The table that GoalWidgetStore reads and writes. */
        const val SCHEMA = "CREATE TABLE IF NOT EXISTS entries (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "title TEXT, span TEXT, created_at INTEGER, period_start INTEGER, custom_value REAL, " +
                "custom_unit TEXT, custom_start TEXT, target_amount INTEGER, done_amount INTEGER, " +
                "progress_step INTEGER, progress INTEGER, achieved INTEGER, achieved_at INTEGER, abandoned INTEGER)"
    }
}
