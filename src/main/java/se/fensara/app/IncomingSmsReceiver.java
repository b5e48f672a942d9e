/*
 * Handles incoming SMS broadcasts when the receive permission is granted. A message is accepted
 * only if its sender matches the configured phone of a stored device. The parts of a multipart
 * message are joined in order and passed to the store with the first part's timestamp, and any
 * failure is silently dropped.
 */
package se.fensara.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import org.json.JSONArray;

public final class IncomingSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())
            || context.checkSelfPermission(Manifest.permission.RECEIVE_SMS)
            != PackageManager.PERMISSION_GRANTED) return;
        try {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null || messages.length == 0) return;
            Store store = new Store(context);
            String sender = messages[0].getOriginatingAddress();
            JSONArray devices = store.devices();
            boolean accepted = false;
            // Stops at the first device whose configured phone matches according to
            // CommandRules.sameSender.
            for (int index = 0; !accepted && index < devices.length(); index++) {
                accepted = CommandRules.sameSender(sender, devices.getJSONObject(index)
                    .getJSONObject("config").getString("phone"));
            }
            if (!accepted) return;
            StringBuilder body = new StringBuilder();
            long timestamp = messages[0].getTimestampMillis();
            // Every part must come from the first part's sender; a null or mismatched part
            // discards the whole message rather than storing part of the body.
            for (SmsMessage message : messages) {
                if (message == null || !CommandRules.sameSender(
                    message.getOriginatingAddress(), sender)) return;
                body.append(message.getMessageBody());
            }
            store.receive(messages[0].getOriginatingAddress(), body.toString(), timestamp);
        } catch (Exception ignored) {
        }
    }
}
