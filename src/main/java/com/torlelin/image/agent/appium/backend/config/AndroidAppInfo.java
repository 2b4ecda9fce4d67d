/*
 * Extends the shared app launch settings with an Android package and activity, and joins the two
 * into a component name string used to point at that activity.
 */
package com.torlelin.image.agent.appium.backend.config;

public class AndroidAppInfo extends AppInfo {

    public final String packageName, activityName;


    public AndroidAppInfo(String app, boolean instrumentApp,
                          boolean fullReset, boolean noReset, String browserUrl, boolean stopAppOnReset,
                          String packageName, String activityName) {
        super(app,instrumentApp,fullReset,noReset,browserUrl,stopAppOnReset);
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getComponentName() {
        return toComponentName(packageName,activityName);
    }

    /**
     * Plain concatenation with no checks: package "com.a" and activity ".Main" give "com.a/.Main",
     * and a null part appears as the text "null".
     */
    public static String toComponentName(String packageName, String activityName) {
        return packageName + "/" + activityName;
    }
}
