/*
 * Routes java.net cookie handling through the WebView store: put copies each Set-Cookie or
 * Set-Cookie2 header value into that store under the response URI, and get returns what the store
 * holds for the request URI as a single Cookie header. The store and policy given to the
 * constructor go only to the superclass; put and get never consult them.
 */
package com.callano.unfriend.webview;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * java.net cookie handler that keeps its cookies in the WebView cookie store, so connections made
 * through the default CookieHandler share the session logged in through the WebView.
 */
public class WebkitCookieManagerProxy extends CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names compare without case, and a null key is skipped because
            // equalsIgnoreCase returns false for null.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue())
                    webkitCookieManager.setCookie(url, cookie);
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        String cookies = webkitCookieManager.getCookie(uri.toString());
        // With no cookie for the URI, the empty map adds no Cookie header.
        if (cookies == null)
            return Collections.emptyMap();
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }
}
