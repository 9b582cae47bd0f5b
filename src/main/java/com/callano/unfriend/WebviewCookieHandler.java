package com.callano.unfriend;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebviewCookieHandler implements CookieJar {

    private CookieManager webviewCookieManager;

    public WebviewCookieHandler() {
        this.webviewCookieManager = CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
        //Get the url as string
        String url = httpUrl.toString();
        //Loop over the list and set the cookies
        for (Cookie cookie : list) {
            this.webviewCookieManager.setCookie(url, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
        //Get the url as string
        String url = httpUrl.toString();
        //Get the cookies from the WebView Manager
        String cookies = this.webviewCookieManager.getCookie(url);
        //Check if there is cookies to return
        if (cookies != null && !cookies.isEmpty()) {
            //String Array to stock the cookies
            String[] cookiesHeader = cookies.split(";");
            //We have an array for Okhttp cookies
            List<Cookie> cookieList = new ArrayList<>(cookiesHeader.length);
            //Add the cookies
            for (String header : cookiesHeader) {
                Cookie cookie = Cookie.parse(httpUrl, header);
                if (cookie != null)
                    cookieList.add(cookie);
            }
            return cookieList;
        }
        return Collections.emptyList();
    }
}
