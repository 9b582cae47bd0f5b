package com.callano.unfriend;

import android.webkit.CookieManager;

public class Util {

    /**
     * The value of the named cookie that the WebView cookie store sends to url, or null when it
     * holds none.
     */
    public static String getCookie(String url, String name) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null)
            return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name))
                return pair[1];
        }
        return null;
    }
}
