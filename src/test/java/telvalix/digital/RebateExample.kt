/*
 * Drives MainActivity under Robolectric through scripted steps, each a word followed by key=value
 * pairs or a notification tag. The words grant, tap and open act as the user, and any other word
 * is a Dart call on telvalix/rebate_notifications. step reports the outcome and the posted
 * notifications, and run prints that for each step in the calls property.
 */
package telvalix.digital

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: launches MainActivity, then plays the Dart code and the user through the steps of -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class RebateExample {
    private val app = RuntimeEnvironment.getApplication()
    val notifs = app.getSystemService(NotificationManager::class.java)
    /**
     * open replaces this activity; setup takes it through to resumed.
     */
    private var activity = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun run() = System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { println("$it -> ${step(it)}") }

    fun step(step: String): String {
        val words = step.split(" ")
        // Fetched on each step, since open brings a new activity and engine.
        val dart = activity.get().flutterEngine.dartExecutor.binaryMessenger
        // each delivery is a copy
        val tapped = notifs.activeNotifications.firstOrNull { it.tag == words.getOrNull(1) }
            ?.let { Intent(shadowOf(it.notification.contentIntent).savedIntent) }
        // An unmatched tag leaves tapped null, which gives no such notification for tap and open.
        val said = when (words[0]) {
            "grant" -> "granted".also { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
            "tap" -> tapped?.let {
                // Emptied so the report holds only what this tap sent.
                dart.receivedByDart.clear()
                activity.newIntent(it)
                dart.receivedByDart.joinToString { (_, call) -> "Dart got ${call.method} ${call.arguments}" }.ifEmpty { "Dart got nothing" }
            }
            "open" -> tapped?.let {
                // The old activity is torn down first, so the new one starts only from the
                // notification's intent.
                activity.pause().stop().destroy()
                activity = Robolectric.buildActivity(MainActivity::class.java, it).setup()
                "opened anew"
            }
            else -> dart.send("telvalix/rebate_notifications", words[0], words.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") })
                .let { if (it === BinaryMessenger.NOT_IMPLEMENTED) "not implemented" else "answer: $it" }
        } ?: "no such notification"
        return "$said; posted: " + notifs.activeNotifications.map {
            with(it.notification) { "${it.tag} ${it.id} $channelId ${extras.getString("android.title")} ${extras.getString("android.text")}" }
        }
    }
}
