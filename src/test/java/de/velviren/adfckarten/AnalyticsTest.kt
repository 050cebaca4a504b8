/*
 * Checks that opening the info page and tapping "rate app" leave analytics events behind. It reads
 * the events from the local database where the App Center SDK keeps logs it has not yet sent.
 */
package de.velviren.adfckarten

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun viewsAndEventsReachAppCenter() {
        val activity = Ui.startApp()
        Ui.tapIcon(activity, R.drawable.info)
        Ui.tap(activity, app.getString(R.string.rate_app))
        // Events are written in the background, so the check polls instead of asserting once.
        Ui.waitUntil { trackedEvents().containsAll(listOf("view.info-page", "rate-app")) }
    }

    /** AppCenter keeps each tracked log in its database until it can send it, which it can't here. */
    private fun trackedEvents(): List<String> = runCatching {
        val path = app.getDatabasePath("com.microsoft.appcenter.persistence").path
        // Opened read-only. Each event row's log column holds JSON whose "name" is the event name.
        // Any failure, such as a database not yet created, gives an empty list, so the wait above
        // simply tries again.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT log FROM logs WHERE type = ?", arrayOf("event")).use { c ->
                List(c.count) { c.moveToPosition(it); JSONObject(c.getString(0)).getString("name") }
            }
        }
    }.getOrDefault(emptyList())
}
