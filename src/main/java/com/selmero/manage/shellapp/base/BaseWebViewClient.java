package com.selmero.manage.shellapp.base;

import android.webkit.WebViewClient;

/**
 * The web view client that the app's screens extend.
 */
public class BaseWebViewClient extends WebViewClient {
}
