/*
 * Bridges OkHttp's cookie storage to the WebView's shared CookieManager, so HTTP calls made
 * outside the WebView send and keep the same cookies the browser view holds, including the login
 * session. Received cookies are written back as full Set-Cookie strings. Cookies for a request are
 * read as the name=value pairs the manager returns for that URL.
 */
package com.callano.unfriend.webview;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebviewCookieHandler implements CookieJar {
    /**
     * Process-wide singleton, so every instance of this jar reads and writes the same store.
     */
    private CookieManager webviewCookieManager = CookieManager.getInstance();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();

        for (Cookie cookie : cookies) {
            webviewCookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();

        String cookiesString = webviewCookieManager.getCookie(urlString);

        if (cookiesString != null && !cookiesString.isEmpty()) {
            //We can split on the ';' char as the cookie manager only returns cookies
            //that match the url and haven't expired, so the cookie attributes aren't included
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

            for (String header : cookieHeaders) {
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null)
                    cookies.add(cookie);
            }

            return cookies;
        }

        return Collections.emptyList();
    }
}
