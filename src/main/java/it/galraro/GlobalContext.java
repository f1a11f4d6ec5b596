/*
 * Keeps the state shared by all screens in the one Application object, reachable statically
 * through getInstance once the system has constructed it. At launch it starts Branch, and it can
 * wrap a context so that its configuration carries the chosen language, recording which language
 * ended up in use.
 */
package it.galraro;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import io.branch.referral.Branch;

import it.galraro.engine.DataAnswer;
import it.galraro.engine.DataFirstLevel;
import it.galraro.engine.DataUser;

import java.util.ArrayList;
import java.util.Locale;

// Application class: the state every screen shares (logged user, service host, language, contents).
public class GlobalContext extends Application {

    /**
     * Assigned in the constructor, so getInstance returns null until the Application object
     * exists.
     */
    private static GlobalContext instance;

    public DataUser user;
    public String link_WS_HOST;
    public boolean demo;
    public String newLanguage;
    public String currentLanguage;
    public ArrayList<DataFirstLevel> contentList;
    public ArrayList<DataAnswer> answersList;

    public GlobalContext() {
        instance = this;
    }

    public static GlobalContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
    }

    public Context getContext() {
        return this;
    }

    // Gives base the app's language: the one chosen (newLanguage) or else the device's.
    public Context updateBaseContextLocale(Context base) {
        // Works on a copy, so base's own configuration is left as it was; currentLanguage is
        // overwritten on every call, e.g. newLanguage "it" leaves "it" there.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        Locale locale = newLanguage != null && !newLanguage.equals("") ? new Locale(newLanguage) : configuration.locale;
        currentLanguage = locale.getLanguage();
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
