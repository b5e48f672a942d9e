/*
 * Pure decision rules for app updates: due says whether a new check may run, offer says whether to
 * prompt for an available version, and parse validates the JSON release catalog into a Release.
 * Times are epoch milliseconds. A clock that reads earlier than the stored time counts as elapsed.
 */
package se.fensara.app;

import java.net.URI;

import org.json.JSONObject;

final class AppUpdatePolicy {
    static final long DAY_MS = 24L * 60L * 60L * 1000L;
    static final class Release {
        final int code;
        final String version;
        final String url;
        final String sha256;
        Release(int versionCode, String versionName, String downloadUrl, String digest) {
            code = versionCode;
            version = versionName;
            url = downloadUrl;
            sha256 = digest;
        }
    }

    static boolean due(boolean manual, long now, long lastCheck, boolean recentFlexibleUpdateRefresh) {
        if (manual || lastCheck <= 0 || now < lastCheck) return true;
        // The interval is 10 seconds while a flexible update refresh is recent, otherwise one day.
        // For example, lastCheck 1000 and now 9000 with the flag set give 8000, so the check is
        // not due.
        return now - lastCheck >= (recentFlexibleUpdateRefresh ? 10000 : DAY_MS);
    }

    static boolean offer(int installedCode, int availableCode, boolean manual,
                         long now, int promptedCode, long promptedAt) {
        // A newer code is offered on a manual check, when it differs from the last prompted code,
        // or once a day has passed since that prompt.
        return availableCode > installedCode &&
                (manual || availableCode != promptedCode || promptedAt <= 0 || now < promptedAt ||
                        now - promptedAt >= DAY_MS);
    }

    static Release parse(String json, String packageName) throws Exception {
        if (json == null || json.length() > 16_384) throw new IllegalArgumentException("Ogiltig appkatalog.");
        JSONObject o = new JSONObject(json);
        if (o.optInt("schema") != 1 || !packageName.equals(o.optString("applicationId")))
            throw new IllegalArgumentException("Fel appkanal.");
        Object rawCode = o.get("versionCode");
        if (!(rawCode instanceof Number)) throw new IllegalArgumentException("Ogiltig version.");
        long raw = ((Number) rawCode).longValue();
        // The double comparison rejects fractions: 5.5 gives longValue 5 but doubleValue 5.5. The
        // upper bound fits in an int, so the cast in the return is exact.
        if (raw <= 0 || raw > 2_100_000_000L || ((Number) rawCode).doubleValue() != raw)
            throw new IllegalArgumentException("Ogiltig version.");
        String version = o.getString("versionName");
        String url = o.getString("downloadUrl");
        String sha256 = o.getString("sha256");
        if (!version.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,4}") ||
                !sha256.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Ogiltig appversion.");
        URI uri = new URI(url);
        // The URL must use https, this exact host and the default port, with no user info, query
        // or fragment. Its path must name the same versionName, e.g.
        // /downloads/Polar-Bridge-1.2.3.apk for 1.2.3.
        if (!"https".equals(uri.getScheme()) || !"polarbridge.example".equalsIgnoreCase(uri.getHost()) ||
                uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null ||
                uri.getFragment() != null ||
                !("/downloads/Polar-Bridge-" + version + ".apk").equals(uri.getRawPath()))
            throw new IllegalArgumentException("Ogiltig nedladdningsadress.");
        return new Release((int) raw, version, url, sha256);
    }
}
