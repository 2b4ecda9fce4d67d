package com.torlelin.edition;

import com.torlelin.imagestudio.model.AppProperties;

public final class Edition {
    /**
     * The QTP add-in needs a Windows host program; without it the add-in handler is not loaded.
     */
    public static boolean qtpUnavailable = Boolean.parseBoolean(AppProperties.getInstance().getProperty("edition.qtpUnavailable", "true"));
    /**
     * The restricted edition that serves Appium clients only.
     */
    public static boolean appiumStudio = Boolean.parseBoolean(AppProperties.getInstance().getProperty("edition.appiumStudio", "false"));

    private Edition() {
    }
}
