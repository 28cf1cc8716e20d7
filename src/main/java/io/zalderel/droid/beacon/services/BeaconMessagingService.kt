package io.zalderel.droid.beacon.services

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.zalderel.droid.beacon.base.BeaconApp
import io.zalderel.droid.beacon.base.Constants
import io.zalderel.droid.beacon.base.util.SharedPreferenceUtils
import io.zalderel.droid.beacon.base.util.Utils
import io.zalderel.droid.beacon.data.db.MessageDBManager
import io.zalderel.droid.beacon.entities.Message
import io.zalderel.droid.beacon.ui.notifications.CIRNotificationHelper
import io.zalderel.droid.beacon.ui.notifications.GhostNotificationHelper
import io.zalderel.droid.beacon.ui.notifications.MassNotificationHelper
import io.zalderel.droid.beacon.ui.notifications.MessageNotificationHelper
import io.zalderel.droid.beacon.viewmodel.UserViewModel
import timber.log.Timber

/**
 * Receives the pushes: a chat message, a mass notification, a check-in request, ghosting disabled, and a new token.
 * The data keys below are the helpers' parameters; the message travels as its API JSON.
 */
class BeaconMessagingService : FirebaseMessagingService() {

    companion object {
        const val TYPE = "type"
        const val TYPE_MESSAGE = "message"
        const val TYPE_MASS_NOTIFICATION = "mass_notification"
        const val TYPE_CHECK_IN_REQUEST = "check_in_request"
        const val TYPE_GHOSTING_DISABLED = "ghosting_disabled"
        const val MESSAGE = "message"
        const val MSG = "msg"
        const val CIR = "cir"
        const val OID = "oid"
        const val CONTENT = "content"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        when (data[TYPE]) {
            TYPE_MESSAGE -> onChatMessage(Utils.gson().fromJson(data[MESSAGE], Message::class.java))
            TYPE_MASS_NOTIFICATION -> {
                val cir = data[CIR] == "1"
                if (cir) SharedPreferenceUtils.saveCheckInRequested(1, this)
                MassNotificationHelper(this, data[MSG], cir, data[OID]).showMassNotification()
            }
            TYPE_CHECK_IN_REQUEST -> {
                SharedPreferenceUtils.saveCheckInRequested(1, this)
                CIRNotificationHelper(this).showNotification(data[CONTENT])
            }
            TYPE_GHOSTING_DISABLED -> {
                SharedPreferenceUtils.saveGhostMode(0, this)
                GhostNotificationHelper(this).alertGhostDisable()
            }
            else -> Timber.w("Unknown push: %s", data)
        }
    }

    /**
     * Stored as a posted message is, so the chat shows it when opened later; and into the open conversation when it
     * is this chat, else into the messages notification.
     */
    private fun onChatMessage(message: Message) {
        MessageDBManager().save(message).onErrorReturn { message }.subscribe()
        if (message.chatId == BeaconApp.get().chatId) {
            sendBroadcast(Intent(Constants.ACTIONS_NEW_MESSAGE).putExtra(Constants.CONVERSATION_MESSAGE, message))
        } else {
            MessageNotificationHelper(this).addNotification(message)
        }
    }

    /** The token is kept for every push-token upload, this one and the later ones. */
    override fun onNewToken(token: String) {
        SharedPreferenceUtils.savePushToken(token, this)
        UserViewModel(this).pushToken().onErrorReturn { false }.subscribe()
    }
}
