/*
 * Handles incoming push messages for a signed-in device: it drops anything without a sealed
 * session or a recognised kind, starts the background work the kind needs, then posts a localized
 * notification. onNewToken only schedules a rebind worker. onMessageReceived reads the kind from
 * the "t" data key, enqueues hangup verification or chat sync, and checks the notification
 * permission. It then creates the channel, builds the open, reply and dismiss intents, and posts
 * the notification under an id derived from the kind and alert id.
 */
package com.dordalix.voxera.nativepreview

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NativeFamilyMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // A blank token schedules no rebind.
        if (token.isBlank()) return
        NativePushRebindWorker.enqueue(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Without a sealed session the whole message is ignored: no worker runs and no
        // notification is shown.
        if (!NativeSessionStore(applicationContext).hasSealedSession()) {
            return
        }
        // A missing or unrecognised "t" value parses to null, so the message is dropped.
        val kind = NativePushKind.parse(message.data["t"]) ?: return
        val language = NativeBackgroundLocale.resolve(this)
        if (kind == NativePushKind.FAMILY_HANGUP) {
            val alertId = message.data["alertId"].orEmpty()
            // An invalid alert id drops the entire message, so neither the verification worker nor
            // the notification happens.
            if (!NativeCallProtectionPolicy.validAlertId(alertId)) {
                return
            }
            NativeFamilyHangupVerificationWorker.enqueue(
                applicationContext,
                alertId,
            )
        }
        if (kind == NativePushKind.CHAT) {
            AegisV3SyncWorker.enqueue(applicationContext)
        }
        // The workers above are already enqueued at this point, so on API 33+ background work
        // still runs when notifications are denied; only the visible notification is skipped.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Chat and all family kinds share two channels. Creating a channel that already exists
        // does not change its importance, so the values below only take effect the first time.
        val channelId = if (kind == NativePushKind.CHAT) {
            "voxera_chat_updates"
        } else {
            "voxera_family_alerts"
        }
        manager.createNotificationChannel(
            NotificationChannel(
                channelId,
                NativeBackgroundNotificationText.text(
                    language,
                    if (kind == NativePushKind.CHAT) "channel_chat" else "channel_family",
                ),
                if (kind == NativePushKind.CHAT) {
                    NotificationManager.IMPORTANCE_DEFAULT
                } else {
                    NotificationManager.IMPORTANCE_HIGH
                },
            ).apply {
                description =
                    if (kind == NativePushKind.CHAT) {
                        NativeBackgroundNotificationText.text(language, "channel_chat_description")
                    } else {
                        NativeBackgroundNotificationText.text(language, "channel_family_description")
                    }
                if (kind != NativePushKind.CHAT) {
                    enableVibration(true)
                }
            },
        )
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (kind == NativePushKind.CHAT) {
                putExtra("voxera_open_chat", true)
            } else {
                putExtra(
                    "voxera_open_family_alerts",
                    true,
                )
            }
        }
        // Request codes 1 and 0 keep the chat and family intents as separate PendingIntents,
        // because extras do not count when intents are compared. FLAG_UPDATE_CURRENT refreshes the
        // extras of the matching one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            if (kind == NativePushKind.CHAT) 1 else 0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        // The when is exhaustive over NativePushKind, so adding a kind requires a new title and
        // body key here.
        val title =
            when (kind) {
                NativePushKind.CHAT -> {
                    NativeBackgroundNotificationText.text(language, "title_chat")
                }
                NativePushKind.FAMILY_SOS -> {
                    NativeBackgroundNotificationText.text(language, "title_sos")
                }
                NativePushKind.FAMILY_ALERT -> {
                    NativeBackgroundNotificationText.text(language, "title_family_alert")
                }
                NativePushKind.FAMILY_HANGUP -> {
                    NativeBackgroundNotificationText.text(language, "title_family_hangup")
                }
            }
        val body =
            when (kind) {
                NativePushKind.CHAT -> {
                    NativeBackgroundNotificationText.text(language, "body_chat")
                }
                NativePushKind.FAMILY_SOS -> {
                    NativeBackgroundNotificationText.text(language, "body_sos")
                }
                NativePushKind.FAMILY_ALERT -> {
                    NativeBackgroundNotificationText.text(language, "body_family_alert")
                }
                NativePushKind.FAMILY_HANGUP -> {
                    NativeBackgroundNotificationText.text(language, "body_family_hangup")
                }
            }
        // Chat always uses 8474, so each chat push replaces the previous chat notification. Family
        // notifications are keyed by the alert id's hash, so distinct alerts stack and a repeated
        // alert id replaces its earlier one. Without an alert id they share 8473.
        val notificationId =
            if (kind == NativePushKind.CHAT) {
                8474
            } else {
                message.data["alertId"]?.hashCode() ?: 8473
            }
        // This intent differs from openIntent only in its extra.
        val replyIntent =
            Intent(this, MainActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("voxera_reply_chat", true)
            }
        // Request code 401 keeps this reply intent apart from the open intents, which use 0 and 1.
        val replyPendingIntent = PendingIntent.getActivity(
            this,
            401,
            replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val dismissIntent =
            Intent(
                this,
                NativeNotificationDismissReceiver::class.java,
            ).apply {
                action = "com.dordalix.voxera.action.DISMISS_NOTIFICATION"
                // The receiver gets the same id the notification is posted under, so it can
                // address this exact notification.
                putExtra("voxera_notification_id", notificationId)
            }
        // Using the notification id as the request code gives each notification its own dismiss
        // PendingIntent; otherwise a later alert would overwrite the id extra of an earlier one.
        val dismissPendingIntent = PendingIntent.getBroadcast(
            this,
            notificationId,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(
                if (kind == NativePushKind.CHAT) {
                    android.R.drawable.ic_dialog_email
                } else {
                    android.R.drawable.stat_notify_error
                },
            )
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(
                if (kind == NativePushKind.CHAT) {
                    NotificationCompat.PRIORITY_DEFAULT
                } else {
                    NotificationCompat.PRIORITY_HIGH
                },
            )
            .setCategory(
                if (kind == NativePushKind.CHAT) {
                    NotificationCompat.CATEGORY_MESSAGE
                } else {
                    NotificationCompat.CATEGORY_ALARM
                },
            )
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(dismissPendingIntent)

        // The reply action is added only when NativeNotificationRoute allows it for this kind; the
        // open and close actions below are always added.
        if (NativeNotificationRoute.canReply(kind)) {
            builder.addAction(
                android.R.drawable.ic_menu_send,
                NativeBackgroundNotificationText.text(language, "action_reply"),
                replyPendingIntent,
            )
        }

        // Open reuses the content intent, and close reuses the delete intent, so tapping close and
        // swiping the notification away send the same broadcast.
        builder.addAction(
            android.R.drawable.ic_menu_view,
            NativeBackgroundNotificationText.text(language, "action_open"),
            pendingIntent,
        ).addAction(
            android.R.drawable.ic_menu_close_clear_cancel,
            NativeBackgroundNotificationText.text(language, "action_close"),
            dismissPendingIntent,
        )
        // Posting under an id that is already shown replaces that notification instead of adding a
        // new one.
        manager.notify(notificationId, builder.build())
    }
}
