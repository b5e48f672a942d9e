/*
 * Receives the sent and delivery callbacks that SmsBackend attaches to each outgoing SMS, and
 * records the outcome on the matching Store entry. The entry id and event come from the two path
 * segments of the data URI. The sent event uses the broadcast result code. The delivery event
 * decodes the status-report PDU and maps its status through CommandRules.deliveryState to a
 * user-facing message.
 */
package se.fensara.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.List;

public final class SmsResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Only handle callbacks shaped like the ones SmsBackend creates.
        if (intent.getData() == null
                || !"fensara".equals(intent.getData().getScheme())
                || !"sms".equals(intent.getData().getHost())) {
            return;
        }
        List<String> path = intent.getData().getPathSegments();
        if (path.size() != 2) return;
        String id = path.get(0);
        String event = path.get(1);
        try {
            Store store = new Store(context);
            if ("sent".equals(event)) {
                // The outcome arrives as the broadcast result code. RESULT_OK means the radio
                // accepted the message, not that it reached the recipient.
                int code = getResultCode();
                boolean accepted = code == Activity.RESULT_OK;
                store.result(id, false, accepted, -1,
                        accepted ? "SMS skickat. Värmarens driftstatus är inte bekräftad."
                                : errorText(code));
            } else if ("delivered".equals(event)) {
                // The status stays -1 when the pdu extra is missing or is not a status report, and
                // it is passed to deliveryState unchanged.
                int status = -1;
                byte[] pdu = intent.getByteArrayExtra("pdu");
                String format = intent.getStringExtra("format");
                if (pdu != null) {
                    // A missing format extra falls back to the 3gpp encoding.
                    SmsMessage message = SmsMessage.createFromPdu(pdu, format == null ? "3gpp" : format);
                    if (message != null && message.isStatusReportMessage()) status = message.getStatus();
                }
                String result = CommandRules.deliveryState(status);
                // The first flag marks this as a delivery result, and the stored text is picked
                // from deliveryState's four possible outcomes.
                store.result(id, true, false, status,
                        "delivered".equals(result)
                                ? "Operatören bekräftar leverans till mottagarens SIM. Det bekräftar inte att värmaren körs."
                                : "delivery_failed".equals(result)
                                ? "Operatören kunde inte leverera meddelandet."
                                : "delivery_pending".equals(result)
                                ? "Operatören försöker fortfarande leverera SMS:et."
                                : "Leveransrapport mottagen, men leveransstatus kunde inte tolkas.");
            }
        } catch (Exception ignored) {
            // Callback handlers must not crash the process.
        }
    }

    /**
     * Maps the common SmsManager failure codes to specific texts. Any other code is shown with its
     * number in a generic message.
     */
    private static String errorText(int code) {
        if (code == SmsManager.RESULT_ERROR_NO_SERVICE) {
            return "Ingen mobiltäckning. SMS kunde inte skickas.";
        }
        if (code == SmsManager.RESULT_ERROR_RADIO_OFF) {
            return "Telefonens mobilradio är avstängd.";
        }
        if (code == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) {
            return "Android har stoppat sändningen på grund av SMS-gränsen.";
        }
        if (code == SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED
                || code == SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED) {
            return "Telefonen blockerar SMS till det här numret.";
        }
        return "SMS kunde inte skickas (Android-kod " + code + ")."
                + " Kontrollera täckning, saldo och SIM-kort.";
    }
}
