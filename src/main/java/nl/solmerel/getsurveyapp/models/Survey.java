/*
 * Models a survey, with its id, name, description, owning organization id, a location flag and its
 * top-level questions, and converts lists of surveys to and from JSON arrays. parse hands each
 * survey's "questions" array to Question.parse, which recurses through choices into nested
 * questions. toJSONArray writes each survey through toJSON, whose question array comes from
 * Question.toJSON. Both directions use the same keys, with "org" carrying the organization id.
 */
package nl.solmerel.getsurveyapp.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey {

    private static final String TAG = Survey.class.getSimpleName();

    private ArrayList<Question> mQuestions;
    private String mID;
    private boolean mLocation;
    private String mDescription;
    private String mOrgId;
    private String mName;

    public Survey(ArrayList<Question> questions, String id, boolean location, String description,
                  String orgId, String name) {
        mQuestions = questions;
        mID = id;
        mLocation = location;
        mDescription = description;
        mOrgId = orgId;
        mName = name;
    }

    /**
     * A null or empty array gives null. Otherwise surveys are added in array order, and a survey
     * that can't be fully read is left out.
     */
    public static ArrayList<Survey> parse(JSONArray surveysArr) {
        ArrayList<Survey> surveysList = null;
        if (surveysArr == null) {
            surveysList = null;
        } else if (surveysArr.length() == 0) {
            surveysList = null;
        } else {
            surveysList = new ArrayList<>();

            for (int i = 0; i < surveysArr.length(); i++) {
                JSONObject surveyObj = null;
                try {
                    surveyObj = surveysArr.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If the element was not an object, surveyObj is null, the first has() call throws
                // a NullPointerException that is caught below, and the element is skipped. The add
                // is the last step, so any failing read also skips the survey rather than adding
                // it half filled.
                try {
                    JSONArray questionsArr = null;
                    if (surveyObj.has("questions")) {
                        questionsArr = surveyObj.getJSONArray("questions");
                    }
                    // A missing or empty "questions" array gives null here, not an empty list.
                    ArrayList<Question> questions = Question.parse(questionsArr);

                    String id = null;
                    if (surveyObj.has("_id")) {
                        id = surveyObj.getString("_id");
                    }

                    boolean location = false;
                    if (surveyObj.has("location")) {
                        location = surveyObj.getBoolean("location");
                    }

                    String description = null;
                    if (surveyObj.has("description")) {
                        description = surveyObj.getString("description");
                    }

                    String orgId = null;
                    if (surveyObj.has("org")) {
                        orgId = surveyObj.getString("org");
                    }

                    String name = null;
                    if (surveyObj.has("name")) {
                        name = surveyObj.getString("name");
                    }
                    surveysList.add(new Survey(questions, id, location, description, orgId, name));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return surveysList;
    }

    /**
     * Null gives null, while an empty list gives an empty array, which parse would read back as
     * null.
     */
    public static JSONArray toJSONArray(ArrayList<Survey> surveysArr) {
        JSONArray surveys;
        if (surveysArr == null) {
            surveys = null;
        } else {
            surveys = new JSONArray();
            for (int i = 0; i < surveysArr.size(); i++) {
                Survey survey = surveysArr.get(i);
                JSONObject surveyObj = toJSON(survey);
                surveys.put(surveyObj);
            }
        }
        return surveys;
    }

    /**
     * A null id, description, org or name leaves its key out, since org.json removes keys put with
     * null. "questions" is always written, as an empty array when there are none.
     */
    private static JSONObject toJSON(Survey survey) {
        JSONObject surveyObj = new JSONObject();
        try {
            surveyObj.put("_id", survey.getID());
            surveyObj.put("location", survey.getLocation());
            surveyObj.put("description", survey.getDescription());
            surveyObj.put("org", survey.getOrgId());
            surveyObj.put("name", survey.getName());
            surveyObj.put("questions", survey.getQuestionsJSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return surveyObj;
    }

    public String getID() {
        return mID;
    }

    public boolean getLocation() {
        return mLocation;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getOrgId() {
        return mOrgId;
    }

    public String getName() {
        return mName;
    }

    public ArrayList<Question> getQuestions() {
        return mQuestions;
    }

    /**
     * Returns an empty array, never null, when the survey has no questions, so toJSON always has a
     * value to put under "questions".
     */
    public JSONArray getQuestionsJSONArray() {
        JSONArray questions = new JSONArray();
        if (mQuestions != null) {
            for(int i = 0; i < mQuestions.size(); i++) {
                Question ques = mQuestions.get(i);
                questions.put(Question.toJSON(ques));
            }
        }
        return questions;
    }

    @Override
    public String toString() {
        // Prints the JSON form, so the text includes every nested question and choice.
        return Survey.toJSON(this).toString();
    }
}
