/*
 * Sets up a high-importance notification channel for rebate alerts and a method channel through
 * which Dart can show and clear those alerts. A "show" call builds a notification whose tap
 * reopens this activity and carries a user id extra. That id reaches Dart in one of two ways: by a
 * pull through "initialTap" if the tap launched the app, or by a "tap" push from onNewIntent if
 * the app was already running. The channel field links configureFlutterEngine and onNewIntent, so
 * Dart is only pushed a "tap" once the engine has been configured.
 */
package telvalix.digital

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/// MainActivity — native rebate-notification plumbing: a NotificationChannel for
/// rebate alerts, plus the MethodChannel that shows / clears those alerts and
/// delivers notification taps back to Dart.
class MainActivity : FlutterActivity() {

    /**
     * Stays null until configureFlutterEngine runs; while it is null, onNewIntent forwards nothing
     * to Dart.
     */
    private var channel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val notifs = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from Android O; below that, the deprecated builder at
        // the "show" branch is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifs.createNotificationChannel(
                NotificationChannel(
                    REBATE_CHANNEL_ID,
                    getString(R.string.rebate_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }

        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "show" -> {
                        // The POST_NOTIFICATIONS runtime permission applies only from Android 13,
                        // so older versions always post.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Not granted; skip silently rather than crash.
                            result.success(null)
                            return@setMethodCallHandler
                        }
                        // The id is both the notification tag and, through hashCode, the
                        // PendingIntent request code. Repeating an id such as "a" replaces the
                        // earlier notification and, via FLAG_UPDATE_CURRENT, refreshes its userId
                        // extra.
                        val id = call.argument<String>("id") ?: "rebate"
                        val intent = Intent(this, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra(EXTRA_USER, call.argument<String>("userId"))
                        }
                        val pending = PendingIntent.getActivity(
                            this,
                            id.hashCode(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Notification.Builder(this, REBATE_CHANNEL_ID)
                        } else {
                            @Suppress("DEPRECATION")
                            Notification.Builder(this)
                        }
                        val notification = builder
                            .setSmallIcon(R.drawable.ic_stat_telvalix)
                            .setContentTitle(call.argument<CharSequence>("title"))
                            .setContentText(call.argument<CharSequence>("body"))
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setContentIntent(pending)
                            .setAutoCancel(true)
                            .build()
                        // The id alone tells notifications apart, since the numeric id is always
                        // 0.
                        notifs.notify(id, 0, notification)
                        result.success(null)
                    }

                    "clear" -> {
                        // Cancels every notification this app has posted, not only those with a
                        // given id.
                        notifs.cancelAll()
                        result.success(null)
                    }

                    // The tap that launched the app; consumed once read.
                    "initialTap" -> {
                        // Yields null when the activity was not started by a tap. Removing the
                        // extra makes a repeat call return null.
                        result.success(intent.getStringExtra(EXTRA_USER))
                        intent.removeExtra(EXTRA_USER)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    // The tap while the app was already running (singleTop + CLEAR_TOP re-delivers it).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent, such as "initialTap", see this
        // tap.
        setIntent(intent)
        intent.getStringExtra(EXTRA_USER)?.let {
            channel?.invokeMethod("tap", it)
            // Removing the extra keeps a later "initialTap" from reporting the same tap again.
            intent.removeExtra(EXTRA_USER)
        }
    }

    private companion object {
        const val CHANNEL_NAME = "telvalix/rebate_notifications"
        const val REBATE_CHANNEL_ID = "telvalix_rebates"
        const val EXTRA_USER = "telvalix_push_user"
    }
}
