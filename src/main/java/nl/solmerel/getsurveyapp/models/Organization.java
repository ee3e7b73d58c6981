/*
 * Holds an organization's id, name and its public and default flags, and converts lists of them to
 * and from JSON arrays. toOrganizations reads the keys "public", "_id", "default" and "name", and
 * toJSONArray writes each organization through toJSON under the same keys, so a written array
 * reads back to the same values.
 */
package nl.solmerel.getsurveyapp.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Organization {

    private static final String TAG = Organization.class.getSimpleName();

    private boolean mPublic;
    private String mID;
    private boolean mDefault;
    private String mName;

    public Organization(boolean publicOrg, String id, boolean isDefault, String name) {
        mPublic = publicOrg;
        mID = id;
        mDefault = isDefault;
        mName = name;
    }

    /**
     * A null or empty array returns null. Otherwise the result has one Organization per element,
     * in order, leaving out an element that is not an object or holds a value that can't be read.
     */
    public static ArrayList<Organization> toOrganizations(JSONArray orgArr) {
        ArrayList<Organization> organizations = null;
        if (orgArr == null) {
            organizations = null;
        } else if (orgArr.length() == 0) {
            organizations = null;
        } else {
            organizations = new ArrayList<>();

            // These locals are shared across loop iterations, so each key below has an else branch
            // that resets its value. Without it, an element missing a key would take the previous
            // organization's value.
            boolean publicOrg = false;
            String id = null;
            boolean isDefault = false;
            String name = null;

            for(int i = 0; i < orgArr.length(); i++) {
                JSONObject orgObj = null;
                try {
                    orgObj = orgArr.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the element wasn't an object, orgObj is null and the first has() call throws
                // a NullPointerException, which the generic catch turns into a skip.
                try {
                    if (orgObj.has("public")) {
                        // getBoolean accepts a boolean or the strings "true" and "false". Any
                        // other value throws, and the element is skipped.
                        publicOrg = orgObj.getBoolean("public");
                    } else {
                        publicOrg = false;
                    }
                    if (orgObj.has("_id")) {
                        id = orgObj.getString("_id");
                    } else {
                        id = null;
                    }
                    if (orgObj.has("default")) {
                        isDefault = orgObj.getBoolean("default");
                    } else {
                        isDefault = false;
                    }
                    if (orgObj.has("name")) {
                        name = orgObj.getString("name");
                    } else {
                        name = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                Organization organization = new Organization(publicOrg, id, isDefault, name);
                organizations.add(organization);
            }
        }
        return organizations;
    }
    /**
     * Null gives null, but an empty list gives an empty array, which toOrganizations reads back as
     * null rather than an empty list.
     */
    public static JSONArray toJSONArray(ArrayList<Organization> orgArr) {
        JSONArray organizations = null;
        if (orgArr == null) {
            organizations = null;
        } else {
            organizations = new JSONArray();
            for (int i = 0; i < orgArr.size(); i++) {
                Organization org = orgArr.get(i);
                JSONObject orgObj = toJSON(org);
                organizations.put(orgObj);
            }
        }
        return organizations;
    }

    /**
     * A null id or name leaves its key out, since org.json removes a key put with null.
     * toOrganizations then reads it back as null.
     */
    private static JSONObject toJSON(Organization organization) {
        JSONObject orgObj = new JSONObject();
        try {
            orgObj.put("public", organization.getPublic());
            orgObj.put("_id", organization.getID());
            orgObj.put("default", organization.getDefault());
            orgObj.put("name", organization.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orgObj;
    }

    public boolean getPublic() {
        return mPublic;
    }

    public String getID() {
        return mID;
    }

    public boolean getDefault() {
        return mDefault;
    }

    public String getName() {
        return mName;
    }

}
