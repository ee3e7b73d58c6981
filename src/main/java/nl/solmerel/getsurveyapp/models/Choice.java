/*
 * Models one choice of a question: a range string, a name and the follow-up questions that belong
 * to it, converted to and from JSON. Parsing hands each nested "questions" array to
 * Question.parse, which parses that question's own choices back here, so the two classes build a
 * tree together. Serializing walks the same tree down through Question.toJSON.
 */
package nl.solmerel.getsurveyapp.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Choice {

    private String mRange;
    private ArrayList<Question> mQuestions;
    private String mName;

    public Choice(String range, ArrayList<Question> questions, String name) {
        mRange = range;
        mQuestions = questions;
        mName = name;
    }

    public String getRange() {
        return mRange;
    }

    public ArrayList<Question> getQuestions() {
        return mQuestions;
    }

    public String getName() {
        return mName;
    }

    /**
     * A null or empty array gives null, not an empty list. Every element adds one Choice, in
     * order, even when it can't be read.
     */
    public static ArrayList<Choice> toChoices(JSONArray choiceArr) {
        ArrayList<Choice> choices = null;
        if (choiceArr == null) {
            choices = null;
        } else if (choiceArr.length() == 0) {
            choices = null;
        } else {
            choices = new ArrayList<>();
            for (int i = 0; i < choiceArr.length(); i++) {
                ArrayList<Question> questions = null;
                JSONObject choiceJSONObj = null;
                try {
                    choiceJSONObj = choiceArr.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String range = null;
                String name = null;
                // Fields are read in the order range, questions, name, and an exception partway
                // keeps what was read before it and leaves the rest null. If the element was not
                // an object, choiceJSONObj is null, the first has() call throws, and the Choice is
                // built with all three fields null.
                try {
                    if (choiceJSONObj.has("range")) {
                        range = choiceJSONObj.getString("range");
                    }
                    JSONArray questionsArr = null;
                    if (choiceJSONObj.has("questions")) {
                        questionsArr = choiceJSONObj.getJSONArray("questions");
                    }
                    // A missing or empty "questions" array gives null questions.
                    questions = Question.parse(questionsArr);
                    if (choiceJSONObj.has("name")) {
                        name = choiceJSONObj.getString("name");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Choice choice = new Choice(range, questions, name);
                choices.add(choice);
            }
        }
        return choices;
    }

    /**
     * org.json removes a key put with a null value, so a null range or name leaves its key out,
     * and parsing reads it back as null.
     */
    public static JSONObject toJSON(Choice choice) {
        JSONObject choiceJson = new JSONObject();
        try {
            choiceJson.put("range", choice.getRange());
            choiceJson.put("questions", choice.getQuestionsJSONArray());
            choiceJson.put("name", choice.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return choiceJson;
    }

    /**
     * Always returns an array. With no questions it is empty, so "questions" is written as [] even
     * though parsing an empty array gives null.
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

    public static JSONArray toJSONArray(ArrayList<Choice> choices) {
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < choices.size(); i++) {
            Choice choice = choices.get(i);
            jsonArr.put(Choice.toJSON(choice));
        }
        return jsonArr;
    }
}
