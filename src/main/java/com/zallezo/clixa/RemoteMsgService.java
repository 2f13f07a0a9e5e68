/*
 * Receives Firebase Cloud Messaging pushes and turns them into Roku control actions or
 * notifications. Data messages carry a JSON array of phrases under "command" and an optional
 * "target". Each phrase is mapped through app.phraseToCommand to SWITCH, LAUNCH or a key name,
 * then sent with RokuSender to the device whose host is saved under SEL_DEV_IP. Missing
 * selections, failed matches and send errors surface as notifications that open the relevant
 * screen, and these appear only when the AZ_NOTE preference is on.
 */
package com.zallezo.clixa;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zallezo.clixa.acts.ChannelAct;
import com.zallezo.clixa.acts.DeviceAct;
import com.zallezo.clixa.acts.MainAct;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteMsgService extends FirebaseMessagingService {
    private App app;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Must be set before anything else, because handleRemoteCommands, findChannelId and
        // showNotification all read app.
        app = (App) getApplication();
        // Data commands run only for messages whose sender equals the literal and that carry data;
        // a notification payload is shown regardless of sender.
        if ("".equals(message.getFrom()) && message.getData().size() > 0) {
            handleRemoteCommands(message.getData());
        }
        if (message.getNotification() != null) {
            showNotification(message.getNotification().getTitle(), message.getNotification().getBody(), MainAct.class, true);
        }
    }

    private void handleRemoteCommands(Map<String, String> dataMap) {
        try {
            // Absent or malformed command JSON ends in the catch at the bottom, which logs and
            // drops the whole message.
            String[] commandList = new Gson().fromJson(dataMap.get("command"), String[].class);
            String commandParam;
            if (dataMap.get("target") == null) {
                commandParam = "";
            } else {
                commandParam = dataMap.get("target");
            }
            // Phrases run in order and unknown ones are skipped; each recognised phrase is
            // followed by a 500 ms pause before the next.
            for (String remoteCommand : commandList) {
                String botCommand = app.phraseToCommand.get(remoteCommand);
                if (botCommand != null) {
                    // With no selected device nothing can be sent, so a notification pointing to
                    // the device screen is shown and the remaining phrases are abandoned.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_IP", null) == null) {
                        showNotification(getString(R.string.no_roku_selected), getString(R.string.select_roku_az), DeviceAct.class, true);
                        return;
                    }
                    boolean found;
                    if ("SWITCH".equals(botCommand)) {
                        // Runs SSDP discovery synchronously on this thread when no devices are
                        // cached, blocking for at least the 2 s receive timeout.
                        if (app.devices.isEmpty()) {
                            new RokuFinder().updateDevices(app);
                        }
                        found = false;
                        for (RokuDevice dev : app.devices) {
                            String deviceName = dev.getName() == null ? "" : dev.getName().toLowerCase();
                            // Case-insensitive exact match on the device name; the first hit
                            // becomes the selected device by saving its host and name.
                            if (deviceName.toLowerCase().equals(commandParam.toLowerCase())) {
                                found = true;
                                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SEL_DEV_IP", dev.getHost()).putString("SEL_DEV_NAME", dev.getName()).commit();
                                break;
                            }
                        }
                        // When no device name matches, the target is looked up in app.inputAliases
                        // and the mapped value is sent as a keypress to the current device.
                        if (!found) {
                            String inputKey = app.inputAliases.get(commandParam.toLowerCase());
                            if (inputKey != null) {
                                new RokuSender(this, false).sendKey(inputKey);
                            } else {
                                showNotification(getString(R.string.no_match_roku), getString(R.string.edit_roku_name, commandParam), DeviceAct.class, false);
                            }
                        }
                    } else if ("LAUNCH".equals(botCommand)) {
                        // When no channel id is found, the device is sent Home and a notification
                        // points to the channel screen.
                        String channelId = findChannelId(commandParam);
                        if (channelId != null) {
                            new RokuSender(this, false).launchApp(channelId);
                        } else {
                            new RokuSender(this, false).sendKey("Home");
                            showNotification(getString(R.string.no_match_channel), getString(R.string.add_other_name, commandParam), ChannelAct.class, false);
                        }
                    } else {
                        // VOL_STEP is stored as text; a non-numeric value throws here and the
                        // catch ends processing. Volume keys repeat that many times 100 ms apart,
                        // e.g. the default 5 gives five presses over about half a second.
                        int iterationCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("VOL_STEP", "5"));
                        if (!"VolumeUp".equals(botCommand) && !"VolumeDown".equals(botCommand)) {
                            new RokuSender(this, false).sendKey(botCommand);
                        } else {
                            for (int i = 0; i < iterationCount; i++) {
                                new RokuSender(this, false).sendKey(botCommand);
                                TimeUnit.MILLISECONDS.sleep(100L);
                            }
                        }
                    }
                    TimeUnit.MILLISECONDS.sleep(500L);
                }
            }
        } catch (Exception e) {
            Log.e("QR_ALEXA", "RemoteMsgService.handleRemoteMsg", e);
        }
    }

    /**
     * Resolves a spoken channel in three steps: an exact lowercased key in app.channels, then a
     * user alias in app.channelNames, which wins over the exact match when both exist, then the
     * first channel name containing the search text. Returns null when nothing matches.
     */
    private String findChannelId(String channelNameOrId) {
        String searchKey = channelNameOrId == null ? "" : channelNameOrId.toLowerCase();
        String channelId = null;
        try {
            // An empty channel list triggers a device connect, then polls up to 4 times at 500 ms
            // for channels to appear; lookup proceeds even if they never do.
            if (app.channels.isEmpty()) {
                app.connectSelectedDevice();
                for (int counter = 0; app.channels.isEmpty() && counter < 4; counter++) {
                    TimeUnit.MILLISECONDS.sleep(500L);
                }
            }
            if (app.channels.containsKey(searchKey)) {
                channelId = app.channels.get(searchKey).getKey();
            }
            String customChannelId = app.channelNames.containsKey(searchKey) ? app.channelNames.get(searchKey) : null;
            if (customChannelId != null) {
                return customChannelId;
            }
            if (channelId != null) {
                return channelId;
            }
        } catch (Exception e) {
            Log.e("QR_ALEXA", "RemoteMsgService.handleRemoteMsg", e);
            return channelId;
        }
        try {
            for (String channelName : app.channels.keySet()) {
                // An empty search text is excluded because every name contains it; with several
                // matches, the map's iteration order decides which id is returned.
                if (!searchKey.isEmpty() && channelName.contains(searchKey)) {
                    return app.channels.get(channelName).getKey();
                }
            }
        } catch (Exception e) {
            Log.e("QR_ALEXA", "RemoteMsgService.handleRemoteMsg", e);
        }
        return null;
    }

    /**
     * Posts nothing unless AZ_NOTE is enabled. Tapping opens targetClass, and autoDismiss decides
     * whether the tap also clears the notification.
     */
    public void showNotification(String title, String message, Class<?> targetClass, boolean autoDismiss) {
        // Check if notifications are enabled first
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("AZ_NOTE", false)) {
            Intent notificationIntent = new Intent(this, targetClass);
            // Request code 0 with FLAG_UPDATE_CURRENT makes notifications for the same target
            // activity share one PendingIntent, updated in place.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.note_icon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setChannelId("QR_ALEXA");
            notificationBuilder.setColor(getResources().getColor(R.color.green1));
            notificationBuilder.setAutoCancel(autoDismiss);
            notificationBuilder.setSound(alarmSound);
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id increments per post, so each notification gets its own slot instead of
            // replacing the previous one.
            notificationManager.notify(app.notificationId++, notificationBuilder.build());
        }
    }
}
