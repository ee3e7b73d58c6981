/*
 * Models one survey question, with its help text, id, type, input type, options, name and choices,
 * and converts arrays of questions to and from JSON. parse hands the "choices" array to
 * Choice.toChoices and the "options" object to Option.parse. Each choice carries its own question
 * list, so parsing recurses into nested questions. toJSON walks the same structure back through
 * Choice.toJSONArray and Option.toJSON, and toString prints that JSON.
 */
package nl.solmerel.getsurveyapp.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    /**
     * String constants for a question's type and input type. parse stores the JSON text as it is
     * and does not check it against them.
     */
    public static final String TYPE_SINGLE_SELECT = "single select";
    public static final String TYPE_MULTI_SELECT = "multiple select";
    public static final String TYPE_SIMPLE_INPUT = "simple input";
    public static final String TYPE_ASSIGNMENT = "assignment";
    public static final String TYPE_YES_NO = "yes no";

    public static final String INPUT_TYPE_TEXT = "text";
    public static final String INPUT_TYPE_DATE = "date";
    public static final String INPUT_TYPE_NUMBER = "number";
    public static final String INPUT_TYPE_PHONE = "tel";

    private static final String TAG = Question.class.getSimpleName();

    public Object mAnswer;
    private String mID;
    private String mType;
    private String mInputType;
    private ArrayList<Choice> mChoices;
    private Option mOptions;
    private String mName;
    private String mHelp;
    /**
     * These four public positions are not set by the constructor or by parse, so they start at 0.
     * toJSON writes mParent and mSpawningChoice under "parent" and "mSpawningChoice", keys that
     * parse does not read back.
     */
    public int mLevel;
    public int mSpawningChoice;
    public int mParent;
    public int mPrevious;

    public Question(String help, String id, String type, String inputType, ArrayList<Choice> choices,
                    Option options, String name) {
        mHelp = help;
        mID = id;
        mType = type;
        mInputType = inputType;
        mChoices = choices;
        mOptions = options;
        mName = name;
    }

    /**
     * A null or empty array gives null. Otherwise questions are added in array order, and an
     * element whose read fails is left out rather than added partly filled.
     */
    public static ArrayList<Question> parse(JSONArray questionsArr) {
        ArrayList<Question> questions = null;
        if (questionsArr == null) {
            questions = null;
        } else if (questionsArr.length() == 0) {
            questions = null;
        } else {
            questions = new ArrayList<>();

            for (int i = 0; i < questionsArr.length(); i++) {
                // The whole element sits in one try block, so any failing read skips this
                // question, including an element that isn't an object.
                try {
                    String help = null;
                    String id = null;
                    String type = null;
                    String inputType = null;
                    ArrayList<Choice> choices = null;
                    Option option = null;
                    String name = null;

                    JSONObject questionObj = questionsArr.getJSONObject(i);
                    if (questionObj.has("help")) {
                        help = questionObj.getString("help");
                    }
                    if (questionObj.has("_id")) {
                        id = questionObj.getString("_id");
                    }
                    if (questionObj.has("type")) {
                        type = questionObj.getString("type");
                    }
                    if (questionObj.has("inputType")) {
                        inputType = questionObj.getString("inputType");
                    }
                    JSONArray choicesArr = null;
                    if (questionObj.has("choices")) {
                        choicesArr = questionObj.getJSONArray("choices");
                    }
                    // Missing or empty "choices" gives null choices, and a missing "options"
                    // object gives a null Option.
                    choices = Choice.toChoices(choicesArr);

                    JSONObject optionObj = null;
                    if (questionObj.has("options")) {
                        optionObj = questionObj.getJSONObject("options");
                    }
                    option = Option.parse(optionObj);

                    if (questionObj.has("name")) {
                        name = questionObj.getString("name");
                    }
                    Question ques = new Question(help, id, type, inputType, choices, option, name);
                    questions.add(ques);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return questions;
    }

    public String getHelp() {
        return mHelp;
    }

    public String getId() {
        return mID;
    }

    public String getType() {
        return mType;
    }

    public String getInputType() {
        return mInputType;
    }

    public ArrayList<Choice> getChoices() {
        return mChoices;
    }

    public Option getOptions() {
        return mOptions;
    }

    public String getName() {
        return mName;
    }

    /**
     * Keys match those that parse reads, plus "parent" and "mSpawningChoice". org.json leaves out
     * any key whose value is null.
     */
    public static JSONObject toJSON(Question question) {
        JSONObject questionObj = new JSONObject();
        try {
            questionObj.put("help", question.getHelp());
            questionObj.put("_id", question.getId());
            questionObj.put("type", question.getType());
            questionObj.put("inputType", question.getInputType());
            questionObj.put("choices", Choice.toJSONArray(question.getChoices()));
            questionObj.put("options", Option.toJSON(question.getOptions()));
            questionObj.put("name", question.getName());
            questionObj.put("parent", question.mParent);
            questionObj.put("mSpawningChoice", question.mSpawningChoice);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return questionObj;
    }

    @Override
    public String toString() {
        // Serializes the whole question, including nested choices and their questions, so the
        // string grows with the depth of the tree.
        return toJSON(this).toString();
    }
}
