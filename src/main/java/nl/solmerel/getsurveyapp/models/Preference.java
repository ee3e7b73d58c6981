/*
 * Wraps a single auto-sync flag, read from a JSON object.
 */
package nl.solmerel.getsurveyapp.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {

    private static final String TAG = Preference.class.getSimpleName();

    public boolean mAutoSync;

    public Preference(boolean autoSync) {
        mAutoSync = autoSync;
    }

    /**
     * A null or empty object gives null. A non-empty object without "autoSync" gives autoSync
     * true, while a value that getBoolean can't read leaves the result null. For example,
     * {"other":1} yields a Preference with autoSync true.
     */
    public static Preference parse(JSONObject object) {
        Preference preference = null;
        if (object == null) {
            preference =  null;
        } else if (object.length() == 0) {
            preference =  null;
        } else {
            boolean autoSync = true;
            try {
                if (object.has("autoSync")) {
                    autoSync = object.getBoolean("autoSync");
                }
                preference =  new Preference(autoSync);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return preference;
    }
}
