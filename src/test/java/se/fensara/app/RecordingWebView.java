package se.fensara.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView keeps only the last script; this one keeps every script, in order, as a
 * page gets them.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final Queue<String> scripts = new ArrayDeque<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
