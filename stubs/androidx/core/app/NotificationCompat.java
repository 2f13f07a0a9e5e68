/*
 * Stand-in for androidx.core's NotificationCompat (androidx is served by no registry here), with
 * the shrunk one-letter builder members the app calls, handing on to android.app.Notification.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public Builder b(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public Builder a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Channel id. */
        public Builder a(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        /** Accent colour. */
        public Builder a(int color) {
            builder.setColor(color);
            return this;
        }

        /** Auto-cancel on tap. */
        public Builder a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Content intent. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Build. */
        public Notification a() {
            return builder.build();
        }
    }
}
