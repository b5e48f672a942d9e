/*
 * Produces the Swedish text for firmware update diagnostics. step maps stage codes, including
 * those FirmwareTransfer passes to Link.stage, to labels, and report joins one status JSON with
 * the app version and variant into a multi-line summary.
 */
package se.fensara.app;

import org.json.JSONObject;

final class FirmwareUpdateDiagnostics {
    /**
     * Any unknown code falls to "Inte påbörjad", as does the "" that optString returns when the
     * status has no step.
     */
    static String step(String code) {
        return switch (code) {
            case "catalog" -> "Söker efter firmware";
            case "download" -> "Hämtar och kontrollerar filen";
            case "bluetooth" -> "Bluetoothanslutning";
            case "device" -> "Läser Linkens version och status";
            case "begin" -> "Förbereder överföringen";
            case "transfer" -> "Överför via Bluetooth";
            case "commit" -> "Linken kontrollerar och installerar filen";
            case "verify" -> "Bekräftar versionen efter omstart";
            default -> "Inte påbörjad";
        };
    }

    /**
     * Missing fields still print: versions show "okänd", lastError shows "inget", booleans show
     * false, progress shows 0 and phase and message are empty.
     */
    static String report(JSONObject status, String appVersion, String appVariant) {
        return "Arctic Link – firmwareuppdatering\nApp: " + appVersion
                + "\nAppvariant: " + appVariant
                + "\nInstallerad version: " + status.optString("version", "okänd")
                + "\nErbjuden version: " + status.optString("availableVersion", "okänd")
                + "\nSteg: " + step(status.optString("step"))
                + "\nStatus: " + status.optString("phase")
                + "\nBluetooth anslutet: " + status.optBoolean("connected")
                + "\nFörlopp: " + status.optInt("progress") + " %"
                + "\nVäntar på versionsbekräftelse: " + status.optBoolean("pendingVerification")
                + "\nSenaste fel: " + status.optString("lastError", "inget")
                + "\nMeddelande: " + status.optString("message");
    }
}
