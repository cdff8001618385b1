/*
 * Robolectric tests that launch MainActivity and drive its web view, chrome client, web view
 * client, drawer buttons, back key and JavaScript bridge, then check the results through shadows,
 * the log and shown toasts. Settings are seeded in the "web_config" shared preferences, so save
 * must run before launch for the activity to read them at start. The helpers find the web view by
 * id, take its client from the shadow, search log items by tag, fake history entries, and open the
 * drawer before clicking a button inside it. The config test goes into WebConfigActivity and back,
 * and expects pause and resume to make MainActivity load the newly stored URL.
 */
package com.selmero.manage.shellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.selmero.manage.shellapp.base.BaseWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity is expected to load when no "url" entry is stored.
     */
    private static final String DEFAULT_URL = "http://webapp.example/h5/index.html";

    private static void save(String key, String value) {
        // commit writes at once, so the value is already stored when the next launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("web_config", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    private static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher entry, and the assertion below fails if that entry
        // names any other activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the whole start-up sequence, so the views and web view exist and the first
        // load has happened before the test looks.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_content_view);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * True if any message logged under the tag contains the text as a substring, and false for a
     * tag with nothing logged.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Gives the web view a page to go back to, as the page's own navigation does. */
    private static void visitTwoPages(WebView view) {
        // Two entries leave one page behind the current one, so canGoBack is true and exactly one
        // back step is possible.
        shadowOf(view).pushEntryToHistory("http://a.example/first");
        shadowOf(view).pushEntryToHistory("http://a.example/second");
    }

    /** Clicks a drawer button, then lets the drawer's slide run its frames. */
    private static DrawerLayout clickInOpenDrawer(Activity activity, int buttonId) {
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);
        // Opens without animation, so the drawer is fully open before the click and the click is
        // expected to close it.
        drawer.openDrawer(GravityCompat.START, false);
        activity.findViewById(buttonId).performClick();
        // Running one second of main looper time lets the closing slide's posted frames run,
        // computeScroll settles the scroller, and the last idle runs whatever those steps posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
        return drawer;
    }

    @Test
    public void startSetsUpWebViewAndLoadsDefaultUrl() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        ShadowWebView shadow = shadowOf(view);

        // The activity is expected to run without an action bar.
        assertNull(activity.getSupportActionBar());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNotNull(shadow.getJavascriptInterface("McldActivityNativeJS"));
        assertTrue(shadow.getWebViewClient() instanceof BaseWebViewClient);
        assertNotNull(shadow.getWebChromeClient());
        assertTrue(shadow.wasClearCacheCalled());
        assertEquals(DEFAULT_URL, shadow.getLastLoadedUrl());
    }

    @Test
    public void startLoadsSavedUrl() {
        save("url", "http://saved.example/app.html");
        assertEquals("http://saved.example/app.html", shadowOf(webView(launch())).getLastLoadedUrl());
    }

    @Test
    public void progressBarFollowsLoadingAndConsoleIsLogged() {
        MainActivity activity = launch();
        ProgressBar progressBar = activity.findViewById(R.id.activity_main_progress);
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();

        // Any progress below 100 shows the bar at that value, and 100 hides it.
        chrome.onProgressChanged(webView(activity), 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        chrome.onProgressChanged(webView(activity), 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        chrome.onConsoleMessage(new ConsoleMessage("page says hi", "index.js", 7,
                ConsoleMessage.MessageLevel.LOG));
        // Console messages are expected under the tag "TAG", with the message text in the log
        // line.
        assertTrue(logged("TAG", "page says hi"));
    }

    @Test
    public void debugModeToastsEachPageEventUrl() {
        // The debug flag is stored as the string "true", the same form WebConfigActivity writes.
        save("debug_opened", "true");
        MainActivity activity = launch();
        WebViewClient client = client(activity);

        client.onPageStarted(webView(activity), "http://a.example/start", null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("http://a.example/start"));
        client.onPageFinished(webView(activity), "http://a.example/finish");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("http://a.example/finish"));
        client.onReceivedError(webView(activity), -2, "host lookup", "http://a.example/fail");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("http://a.example/fail"));
    }

    @Test
    public void withoutDebugModeErrorsAreLoggedWithoutToast() {
        MainActivity activity = launch();
        WebViewClient client = client(activity);

        client.onPageStarted(webView(activity), "http://a.example/start", null);
        client.onReceivedError(webView(activity), -2, "host lookup", "http://a.example/fail");
        // The request is null, and only the response's reason phrase is checked in the log.
        client.onReceivedHttpError(webView(activity), null,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));

        // Without the debug flag no toast appears at all, not even for errors, which only go to
        // the log.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(logged("onConsoleMessage receiveerror", "http://a.example/fail"));
        assertTrue(logged("onConsoleMessage httperror", "Not Found"));
    }

    @Test
    public void drawerConfigButtonOpensConfigScreenAndReloadsSavedConfigOnReturn() {
        // Built directly rather than through launch, so this controller can later pause and resume
        // the same instance.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        assertEquals("网页配置", ((Button) activity.findViewById(R.id.web_url_config_button)).getText().toString());
        DrawerLayout drawer = clickInOpenDrawer(activity, R.id.web_url_config_button);

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebConfigActivity.class.getName(), next.getComponent().getClassName());
        // Builds the config screen from the intent MainActivity started, as the system would.
        WebConfigActivity config = Robolectric.buildActivity(WebConfigActivity.class, next).setup().get();
        ((EditText) config.findViewById(R.id.url_config_edit)).setText("http://new.example/");
        config.findViewById(R.id.config_confirm_btn).performClick();
        // Pausing and resuming the first activity is what is expected to reread the preferences
        // and load the new URL.
        main.pause().resume();
        assertEquals("http://new.example/", shadowOf(webView(activity)).getLastLoadedUrl());
        // A fresh launch must still succeed after the new config is saved.
        assertNotNull(launch());
    }

    @Test
    public void drawerClearCacheButtonClearsWebView() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        visitTwoPages(view);
        assertTrue(view.canGoBack());

        DrawerLayout drawer = clickInOpenDrawer(activity, R.id.web_clear_cache_button);

        // The button is expected to clear history as well as form data, so back navigation is no
        // longer possible.
        assertFalse(view.canGoBack());
        assertTrue(shadowOf(view).wasClearFormDataCalled());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Unlike the config button, this one must not start another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesBackInHistoryElseFinishes() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        visitTwoPages(view);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // With two entries one goBack reaches the first page, so this press is handled and the
        // activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left the press is still reported as handled, but it finishes the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsBridgeLogsTheThreeValues() throws Exception {
        Object bridge = shadowOf(webView(launch())).getJavascriptInterface("McldActivityNativeJS");
        // The shadow returns the bridge as a plain Object, so callNative is looked up by name and
        // its three String parameters, and setAccessible lets invoke work even if the bridge's
        // class is not public.
        Method callNative = bridge.getClass().getMethod("callNative", String.class, String.class, String.class);
        callNative.setAccessible(true);
        callNative.invoke(bridge, "a1", "b2", "c3");
        // The log line is expected to join the three arguments in order with " : ".
        assertTrue(logged("TAG", "a1 : b2 : c3"));
    }
}
