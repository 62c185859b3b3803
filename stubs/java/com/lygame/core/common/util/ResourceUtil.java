/*
 * Stand-in for the publisher SDK's locale helper (the SDK is not served). The game passes no
 * locale, so the context comes back as it is.
 */
package com.lygame.core.common.util;

import android.content.Context;

import java.util.Locale;

public class ResourceUtil {
    public static Context changeLocale(Context context, Locale locale) {
        return context;
    }
}
