/*
 * Checks MainActivity's rebate channel and method channel by running step scripts through
 * RebateExample and comparing the last step's report: the answer or what Dart got, then each
 * posted notification's tag, id, channel, title and text.
 */
package telvalix.digital

import android.app.NotificationManager.IMPORTANCE_HIGH
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new instance per test launches a fresh MainActivity.
     */
    private val app = RebateExample()

    /** What the last of these steps printed in the example. */
    private fun last(steps: String) = steps.split("; ").map { app.step(it) }.last()

    @Test
    fun launchCreatesRebateChannelAndServesMethodChannel() {
        val channel = app.notifs.getNotificationChannel("telvalix_rebates")
        assertEquals("Rebate alerts" to IMPORTANCE_HIGH, channel.name to channel.importance)
        assertEquals("answer: null; posted: []", last("clear"))
    }

    @Test
    fun showPostsOneNotificationPerId() {
        // Notifications all carry id 0 here, so tags tell them apart.
        val channel = "0 telvalix_rebates"
        // A repeated id replaces the earlier notification, a missing title or body is listed as
        // null, and a show with no id gets the tag rebate.
        assertEquals("answer: null; posted: [r1 $channel Rebate Ready, r2 $channel null null, rebate $channel Plain null]",
            last("grant; show id=r1 title=Old; show id=r1 title=Rebate body=Ready; show id=r2; show title=Plain"))
        assertEquals(R.drawable.ic_stat_telvalix, app.notifs.activeNotifications[0].notification.smallIcon.resId)
    }

    @Test
    fun showWithoutPermissionPostsNothing() = assertEquals("answer: null; posted: []", last("show id=r1"))

    @Test
    fun clearRemovesEveryNotification() = assertEquals("answer: null; posted: []", last("grant; show id=r1; show id=r2; clear"))

    @Test
    fun initialTapAnswersTheUserOfTheOpeningNotificationOnce() {
        assertEquals("answer: u1", last("grant; show id=r1 userId=u1; show id=r2 userId=u2; open r1; initialTap").substringBefore(";"))
        // Once answered, initialTap gives null.
        assertEquals("answer: null", last("initialTap").substringBefore(";"))
    }

    @Test
    fun tapWhileRunningSendsTheUserToDart() {
        // A tap while running reaches Dart as a tap call and leaves nothing for initialTap.
        assertEquals("Dart got tap u1", last("grant; show id=r1 userId=u1; tap r1").substringBefore(";"))
        assertEquals("answer: null", last("initialTap").substringBefore(";"))
    }

    @Test
    fun otherMethodsAreNotImplemented() = assertEquals("not implemented; posted: []", last("snooze"))
}
