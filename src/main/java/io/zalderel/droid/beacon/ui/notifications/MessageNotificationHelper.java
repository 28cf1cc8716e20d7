/*
 * Keeps one grouped inbox-style notification for incoming chat messages. addNotification turns a
 * Message into a Notification record, saves it, reads back the whole stored list and rebuilds the
 * notification with sound; showNotifications rebuilds from the stored list without sound. Each
 * rebuild refills the notifications list and the set of chat ids, and the title, inbox lines,
 * summary and tap intent are then all read from that state. Every post and clearAll use the same
 * notification id, so each new build replaces the one already shown.
 */
package io.zalderel.droid.beacon.ui.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import io.zalderel.droid.beacon.R;
import io.zalderel.droid.beacon.base.Constants;
import io.zalderel.droid.beacon.base.util.Utils;
import io.zalderel.droid.beacon.data.db.NotificationDBManager;
import io.zalderel.droid.beacon.entities.Message;
import io.zalderel.droid.beacon.entities.Notification;
import io.zalderel.droid.beacon.ui.conversation.ConversationActivity;
import io.zalderel.droid.beacon.ui.home.HomeActivity;
import io.zalderel.droid.beacon.ui.home.HomePagerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageNotificationHelper {

    /**
     * At most seven inbox lines are shown, but the title and the summary still count every stored
     * notification.
     */
    private static final int LIMIT = 7;

    private Context context;
    private NotificationDBManager dbManager;
    /**
     * Holds a copy of the last stored list that was read; the builders below read it.
     */
    private List<Notification> notifications;
    /**
     * Holds the distinct chat ids in that list; its size decides where a tap on the notification
     * leads.
     */
    private Set<String> chats;

    /**
     * Decoded on first use and then reused by every later build.
     */
    private Bitmap logo;

    public MessageNotificationHelper(Context context) {
        this.dbManager = new NotificationDBManager();
        this.notifications = new ArrayList<>();
        this.chats = new HashSet<>();
        this.context = context;
    }

    public void addNotification(Message message) {
        final Notification notification = fromMessage(message);

        // The list is read only after the save has finished, so it includes the new record. A
        // failure in either step becomes null, which buildNotification ignores, so the
        // notification already shown stays as it was.
        dbManager.saveNotification(notification)
                .flatMap(saved -> dbManager.listNotifications())
                .onErrorReturn(throwable -> null)
                .subscribe(stored -> buildNotification(stored));
    }

    /**
     * Redraws the notification from storage with alert off, so no sound plays.
     */
    public void showNotifications() {
        dbManager.listNotifications()
                .onErrorReturn(throwable -> null)
                .subscribe(stored -> buildNotification(stored, false));
    }

    /**
     * Removes only the shown message notification; this method does not touch the stored records.
     */
    public void clearAll() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Constants.PUSH_NOTIFICATION_MESSAGE);
    }

    private void buildNotification(List<Notification> notifications) {
        buildNotification(notifications, true);
    }

    private void buildNotification(List<Notification> notifications, boolean alert) {
        // A null or empty list returns early and leaves both the fields and the shown notification
        // unchanged.
        if (notifications != null && !notifications.isEmpty()) {
            // Both collections are cleared before refilling, so they mirror only the latest stored
            // list; the set merges repeated chat ids.
            this.notifications.clear();
            this.chats.clear();

            for (Notification notification : notifications) {
                this.notifications.add(notification);
                this.chats.add(notification.chatId);
            }
            buildNotification(alert);
        }
    }

    private Notification fromMessage(Message message) {
        Notification notification = new Notification();

        notification.messageId = message.messageId;
        notification.chatId = message.chatId;
        notification.name = message.authorName;
        notification.message = message.message;
        notification.timestamp = message.timestamp;

        return notification;
    }

    private void buildNotification(boolean alert) {
        // The channel is created before building because the builder is bound to this channel's
        // id.
        ChannelHelper.createNotificationChannel(context, ChannelHelper.Channel.Messages);

        android.app.Notification notification = new NotificationCompat.Builder(context, ChannelHelper.Channel.Messages.id)
                .setColor(Utils.getAttrColor(context, R.attr.colorPrimary))
                .setContentTitle(getContentTitle())
                .setSmallIcon(R.drawable.ic_app_logo)
                .setLargeIcon(getLargeIcon())
                .setStyle(getInboxStyle())
                .setContentIntent(getIntent())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // With auto cancel set, tapping the notification dismisses it.
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        // Sound is added only for a newly arrived message, not for a redraw.
        if (alert) {
            notification.defaults |= android.app.Notification.DEFAULT_SOUND;
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Constants.PUSH_NOTIFICATION_MESSAGE, notification);
    }

    private PendingIntent getIntent() {
        PendingIntent pendingIntent = null;
        Intent intent;

        // With one distinct chat, the tap opens that conversation; with several, it opens the home
        // chats tab. With no chats, the method returns null and no tap intent is set.
        if (chats.size() == 1) {
            // Every stored notification belongs to the same chat here, so the first one supplies
            // the chat id.
            Notification notification = notifications.get(0);
            intent = new Intent(context, ConversationActivity.class);
            intent.putExtra(Constants.CONVERSATION_HASH, "");
            intent.putExtra(Constants.CONVERSATION_NAME, "");
            intent.putExtra(Constants.CONVERSATION_ID, notification.chatId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent that
            // matches it.
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else if (chats.size() > 1) {
            intent = new Intent(context, HomeActivity.class);
            intent.putExtra(Constants.HOME_TAB, HomePagerAdapter.TAB_INDEX_CHATS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 1, this notification's id: code 0 with HomeActivity would cancel the
            // tap intent of a check-in request or ghosting notification still shown.
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), Constants.PUSH_NOTIFICATION_MESSAGE,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pendingIntent;
    }

    private NotificationCompat.Style getInboxStyle() {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // Chat ids are counted again for the summary from the same list.
        Set<String> chats = new HashSet<>();

        // With 10 notifications, lines are added while i counts down from 7 to 1, so 7 lines
        // appear; i ends at -3 and the remaining 3 are left out.
        int i = LIMIT;
        for (Notification notification : notifications) {
            chats.add(notification.chatId);
            if (i > 0) {
                style.addLine(notification.getLine());
            }
            i--;
        }
        style.setBigContentTitle(getContentTitle());
        // The summary is formatted from the total number of notifications and the number of
        // distinct chats.
        style.setSummaryText(getSummary(notifications.size(), chats.size()));
        return style;
    }

    private CharSequence getContentTitle() {
        return context.getString(R.string.notification_title, notifications.size());
    }

    private CharSequence getSummary(int notificationCount, int chatCount) {
        return context.getString(R.string.notification_summary, notificationCount, chatCount);
    }

    private Bitmap getLargeIcon() {
        if (logo == null) {
            logo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }
        return logo;
    }
}
