// Stand-in for Google Play services' GCM client: registration ids are made and kept per app install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        String senders = TextUtils.join(",", senderIds);
        if (senders.trim().isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences prefs = mContext.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        String regId = prefs.getString(senders, null);
        if (regId == null) {
            // The id is made locally, with no call to Google's servers as the real client makes;
            // it is kept per comma-joined sender list.
            regId = mContext.getPackageName() + ":" + senders + ":" + UUID.randomUUID();
            prefs.edit().putString(senders, regId).apply();
        }
        return regId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
