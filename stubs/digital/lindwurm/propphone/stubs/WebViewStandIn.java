/*
 * Stand-in for the page side of the WebView, which Robolectric's device does not run: it keeps
 * every script that the app evaluates in the page (Capacitor's replies and events arrive as
 * window.Capacitor.fromNative(...) calls), where ShadowWebView keeps only the last one.
 */
package digital.lindwurm.propphone.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
