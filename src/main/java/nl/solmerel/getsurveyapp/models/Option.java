/*
 * Holds the flags of a question: an alias name, whether a picture is needed, whether the question
 * is required and whether the picture must be taken in real time. Parsing and toJSON use the same
 * keys, "aliasName", "picture", "required" and "picture_realtime", so toJSON's output parses back
 * to the same values.
 */
package nl.solmerel.getsurveyapp.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Option {
    private String mAliasName;
    private boolean mNeedsPicture;
    private boolean mRequired = false;
    private boolean mIsPictureRealTime = false;

    public Option(String aliasName, boolean picture, boolean required, boolean pictureRealTime) {
        mAliasName = aliasName;
        mNeedsPicture = picture;
        mRequired = required;
        mIsPictureRealTime = pictureRealTime;
    }

    /**
     * A null object gives null. Any other object gives an Option, with false for a missing flag
     * and null for a missing alias. If a value can't be read, for example "picture" holding a
     * number, the fields read before it keep their values and the later ones keep these defaults.
     */
    public static Option parse(JSONObject optionJSONObj) {
        Option option = null;
        String aliasName = null;
        boolean picture = false;
        boolean required = false;
        boolean isPictureRealTime = false;
        if (optionJSONObj != null) {
            try {
                if (optionJSONObj.has("aliasName")) {
                    aliasName = optionJSONObj.getString("aliasName");
                }
                if (optionJSONObj.has("picture")) {
                    picture = optionJSONObj.getBoolean("picture");
                }
                if (optionJSONObj.has("required")) {
                    required = optionJSONObj.getBoolean("required");
                }
                if (optionJSONObj.has("picture_realtime")) {
                    isPictureRealTime = optionJSONObj.getBoolean("picture_realtime");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            option = new Option(aliasName, picture, required, isPictureRealTime);
        }
        return option;
    }

    public String getAliasName() {
        return mAliasName;
    }

    public boolean needsPicture() {
        return mNeedsPicture;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public boolean isPictureRealTime() {
        return mIsPictureRealTime;
    }

    /**
     * A null alias name leaves the "aliasName" key out, since org.json removes a key put with
     * null.
     */
    public static JSONObject toJSON(Option option) {
        JSONObject optionObj = new JSONObject();
        try {
            optionObj.put("aliasName", option.getAliasName());
            optionObj.put("picture", option.needsPicture());
            optionObj.put("required", option.isRequired());
            optionObj.put("picture_realtime", option.isPictureRealTime());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optionObj;
    }
}
