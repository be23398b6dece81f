/*
 * Turns on DOM storage, database storage and the application cache on a given WebSettings, with
 * storage paths under the activity's package data directory. Each setter is looked up by name at
 * run time and invoked through reflection.
 */
package ag.h20.customerapp.utils;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EnableHTML5 {
    public static void enable(WebSettings settings, Activity activity) {
        // Below this API level the settings are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                // Any lookup or invoke failure jumps to the empty catches, so the remaining
                // setters are skipped without notice.
                Method m1 = WebSettings.class.getMethod("setDomStorageEnabled",
                        boolean.class);
                m1.invoke(settings, true);

                Method m2 = WebSettings.class.getMethod("setDatabaseEnabled",
                        boolean.class);
                m2.invoke(settings, true);

                Method m3 = WebSettings.class.getMethod("setDatabasePath",
                        String.class);
                // Builds "/data/data/" + package name + "/databases/".
                m3.invoke(settings, "/data/data/" + activity.getPackageName() + "/databases/");

                Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize",
                        long.class);
                // 1024*1024*8 = 8,388,608 bytes; the L suffix makes the value box to Long,
                // matching the long.class parameter.
                m4.invoke(settings, 1024L*1024*8);

                Method m5 = WebSettings.class.getMethod("setAppCachePath",
                        String.class);
                m5.invoke(settings, "/data/data/" + activity.getPackageName() + "/cache/");

                Method m6 = WebSettings.class.getMethod("setAppCacheEnabled",
                        boolean.class);
                m6.invoke(settings, true);

            } catch (NoSuchMethodException nsme) {

            } catch (InvocationTargetException ite) {

            } catch (IllegalAccessException ie) {

            }

        }
    }
}
