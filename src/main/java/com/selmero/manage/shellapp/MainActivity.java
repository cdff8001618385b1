/*
 * Shows one WebView whose page address and debug flag come from the "web_config" preferences, plus
 * a drawer with two buttons: one opens the configuration screen and one wipes the WebView's cache.
 * onCreate wires the views, sets up the WebView and does the first load. onResume compares the
 * stored preferences with the map from the last load and reloads only when they differ, which is
 * how edits made in WebConfigActivity take effect on return. The isDebugModOpened flag, set during
 * each load, decides whether the page client toasts page start, finish and errors. The back key
 * walks WebView history before closing the activity.
 */
package com.selmero.manage.shellapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.selmero.manage.shellapp.base.BaseWebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private WebView mManageWebView;
    private ProgressBar progressBar;
    private DrawerLayout drawerLayout;
    private Button jumpToWebConfigButton;
    private Button clearWebCacheButton;
    /**
     * Snapshot of the preferences taken by the most recent loadWebContent; onResume compares the
     * current preferences against it to detect changes.
     */
    private HashMap<String, String> webConfigParams;
    private MyWebViewClient myWebViewClient;
    /**
     * Set only from the "debug_opened" preference in loadWebContent, and keeps its previous value
     * when that key is absent.
     */
    private boolean isDebugModOpened = false;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        mManageWebView = findViewById(R.id.web_content_view);
        progressBar = findViewById(R.id.activity_main_progress);
        drawerLayout = findViewById(R.id.main_drawer_layout);
        jumpToWebConfigButton = findViewById(R.id.web_url_config_button);
        clearWebCacheButton = findViewById(R.id.web_clear_cache_button);
        // 监听侧滑事件。
        clearWebCacheButton.setOnClickListener(this);
        jumpToWebConfigButton.setOnClickListener(this);
        // 从sharedpreferences获取配置的数据，进行相应的加载操作。
        webConfigParams = new HashMap<>();
        // Settings and clients must be attached before the first loadUrl in loadWebContent, or the
        // first page would load without JavaScript or these callbacks.
        initWebView(mManageWebView);
        loadWebContent();
    }

    /**
     * 初始化加载webview。
     * @param view
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initWebView(WebView view){
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollbarOverlay(false);
        view.setVerticalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            view.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        }
        view.getSettings().setJavaScriptEnabled(true);
        // Exposes JsInterface to page scripts under this global name; page scripts can call only
        // the methods annotated with @JavascriptInterface.
        view.addJavascriptInterface(new JsInterface(this), "McldActivityNativeJS");
        view.setWebChromeClient(new MyWebChromeClient());
        myWebViewClient = new MyWebViewClient();
        view.setWebViewClient(myWebViewClient);
        view.getSettings().setAllowFileAccess(true);

        // default close cache.
        view.setDrawingCacheEnabled(false);
        view.setPersistentDrawingCache(WebView.PERSISTENT_NO_CACHE);
        // Bypasses the HTTP cache on every load, so each page is fetched from the network.
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.getSettings().setDomStorageEnabled(true);

        view.getSettings().setDatabaseEnabled(true);
        String dir = this.getApplicationContext().getCacheDir().getAbsolutePath();
        // Web database storage goes into the app cache directory, the same directory that
        // clearWebCache asks to delete.
        view.getSettings().setDatabasePath(dir);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);//设置调试
            ApplicationInfo applicationInfo = this.getApplicationInfo();
            // Remote debugging of page contents is switched on only when the installed app carries
            // the debuggable flag in its manifest.
            if (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);//设置调试
            }
        }else{
            WebView.setWebContentsDebuggingEnabled(false);//设置调试
        }

        // 获取webview中的方法，并使用反射调用。
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Looks the setter up by reflection and turns off universal access from file URLs;
                // any lookup or call failure is caught and only printed, which leaves the
                // WebView's own setting in place.
                Method m = view.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(view.getSettings(), false);
                }
            }
        }catch (IllegalArgumentException ex){
            ex.printStackTrace();
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }catch (InvocationTargetException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first pops WebView history. For example, after visiting page A and then page B, one
        // press returns to A and the next press closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mManageWebView.canGoBack()) {
            // 如果有上一步，则执行上一步。
            mManageWebView.goBack();// 返回前一个页面
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // 未处理的按键交给系统处理。
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Page-load callbacks log each stage and, when debug mode is on, toast the URL; each override
     * also passes the event to BaseWebViewClient.
     */
    private class MyWebViewClient extends BaseWebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("onConsoleMessage finish", url);
            // 解析加载完的url，然后显示。
            if(isDebugModOpened){
                Toast.makeText(MainActivity.this, "Web加载完成, 加载的URL : " + url, Toast.LENGTH_SHORT).show();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("onConsoleMessage start", url);
            // 开始加载的时候，显示加载的url地址
            if(isDebugModOpened){
                Toast.makeText(MainActivity.this, "Web正在加载, 加载的URL : " + url, Toast.LENGTH_SHORT).show();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(isDebugModOpened){
                Toast.makeText(MainActivity.this, "Web加载失败，失败的URL： " + failingUrl, Toast.LENGTH_SHORT).show();
            }
            Log.i("onConsoleMessage receiveerror", "code"+errorCode+" desc "+description+" failurl "+failingUrl);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                return;
            }
            if(!failingUrl.startsWith("file:")){
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                // Logs here only on API 23 and later, because WebResourceError's getDescription
                // and getErrorCode need that level.
                Log.i("onConsoleMessage receiveerror",error.getDescription().toString()+" code :"+error.getErrorCode() + "  url :" + request.getUrl());
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if(request.isForMainFrame()){

                }
            }
            if(!request.getUrl().toString().startsWith("file:")){
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.i("onConsoleMessage httperror", errorResponse.getReasonPhrase() );
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                errorResponse.getStatusCode();
            }
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.web_url_config_button:
                // Opening the config screen pauses this activity; on return onResume compares the
                // preferences and reloads if they changed.
                startActivity(new Intent(this, WebConfigActivity.class));
                break;
            case R.id.web_clear_cache_button:
                clearWebCache();
                break;
            default:
                break;
        }
        // The drawer closes after any click, including clicks on ids not matched above.
        drawerLayout.closeDrawers();
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.i("TAG", "onConsoleMessage : " + consoleMessage.message()
                    + " : " + consoleMessage.messageLevel() + " : " + consoleMessage.sourceId()
                    + " : " + consoleMessage.lineNumber());
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is hidden. Any lower value, such as 40, sets the progress and shows
            // the bar again, so it reappears on the next page load.
            if(newProgress == 100){
                progressBar.setVisibility(View.GONE);
            }else{
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 清除缓存。
     */
    private void clearWebCache(){
        // Clears the disk and memory cache (true includes disk files), saved form data and back
        // history, then asks the file system to delete the app cache directory.
        mManageWebView.clearCache(true);
        mManageWebView.clearFormData();
        mManageWebView.clearHistory();
        getCacheDir().delete();
    }

    private class JsInterface {

        private Context context;

        public JsInterface(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void callNative(String param1, String param2, String param3) {
            // Page scripts reach this as McldActivityNativeJS.callNative(a, b, c), and the three
            // strings are only logged. WebView invokes interface methods on its own background
            // thread, not the UI thread.
            Log.i("TAG", "-callNative-" +param1+ " : " +param2+ " : " + param3);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Map equality compares every key and value, so a change to either the URL or the debug
        // flag triggers a reload. On the first resume after onCreate the maps are equal, so the
        // page is not loaded twice.
        if(!getWebConfigFromSharedPreferences().equals(webConfigParams)){
            loadWebContent();
        }
    }

    /**
     * 从SharedPreferences中获取到配置的信息。
     * @return
     */
    private Map<String, String> getWebConfigFromSharedPreferences(){

        SharedPreferences sharedPreferences = MainActivity.this.getApplication().
                getSharedPreferences("web_config",
                        Activity.MODE_PRIVATE);
        // getAll returns every stored entry. The unchecked cast relies on all values being
        // strings, which holds because WebConfigActivity writes only with putString.
        return (Map<String, String>) sharedPreferences.getAll();
    }

    /**
     * 解析配置信息，并开始进行加载。
     */
    private void loadWebContent(){
        // 读取Preferences中的信息。
        webConfigParams = (HashMap<String, String>)getWebConfigFromSharedPreferences();

        if(webConfigParams.containsKey("debug_opened")){
            // Any value other than "true", compared ignoring case, gives false.
            isDebugModOpened = Boolean.valueOf(webConfigParams.get("debug_opened"));
        }

        // Clearing before every load, together with LOAD_NO_CACHE, means a changed URL starts with
        // an empty cache and an empty back history.
        clearWebCache();
        // When no "url" key is stored, the built-in default page is loaded instead.
        if(webConfigParams.containsKey("url")){
            // 如果有url值，则直接进行加载。
            String url = webConfigParams.get("url");
            Log.i("MainActivity", "this url is get from sp: " + url);
            mManageWebView.loadUrl(url);
        }else{
            // 没有配置连接时，加载默认的连接。
            mManageWebView.loadUrl("http://webapp.example/h5/index.html");
        }

    }
}
