/*
 * Wraps every read and write of the app's local SQLite data behind plain methods, so callers deal
 * in JSON arrays, model lists and counts rather than cursors. Surveys and organizations are each
 * kept as one JSON array in a single row, replaced on every store and parsed back into model lists
 * on read; answers and questions are kept one row each. Every method opens its own DBHelper and
 * database and closes both in finally, so no connection is held between calls. Errors are caught
 * and printed, so most methods return null, an empty or partial list, or zero instead of throwing.
 */
package nl.solmerel.getsurveyapp.dboperations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.models.Answer;
import nl.solmerel.getsurveyapp.models.Organization;
import nl.solmerel.getsurveyapp.models.Question;
import nl.solmerel.getsurveyapp.models.Survey;
import nl.solmerel.getsurveyapp.syncoperations.SyncableSurvey;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {
    private static final String TAG = DBManager.class.getSimpleName();

    /**
     * Used only to build a fresh DBHelper inside each method.
     */
    private Context mContext;

    public DBManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * inserts list of surveys into corresponding table
     *
     * @param surveys list of surveys
     */
    public void storeSurveys(JSONArray surveys) {
        // The table is cleared before the null check, so storeSurveys(null) leaves the surveys
        // table empty.
        clearSurveysTable();
        if (surveys == null) {
            return;
        }
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // The whole array goes into one row as its JSON text; retrieveSurveys reads back that
            // single row.
            values.put(DBHelper.COL_DATA, surveys.toString());
            // insert returns -1 on failure and the new row id otherwise; a failure is only logged.
            if (db.insert(DBHelper.TABLE_SURVEYS, null, values) == -1) {
                Log.d(TAG, "#storeSurveys Error inserting the survey into the table");
            } else {
                Log.d(TAG, "#storeSurveys Survey inserted into the table successfully");
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            dbHelper.close();
            db.close();
        }
    }

    /**
     * inserts organizations into corresponding table
     *
     * @param data json array of organization data
     */
    public void storeOrganizations(JSONArray data) {
        // Unlike storeSurveys, a null array returns before anything is cleared, so the stored
        // organizations stay in place.
        if (data == null) {
            return;
        }
        clearOrganizationsTable();
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(DBHelper.COL_DATA, data.toString());
            if (db.insert(DBHelper.TABLE_ORGANIZATIONS, null, values) == -1) {
                Log.d(TAG, "#storeOrganizations Error inserting the organization into the table");
            } else {
                Log.d(TAG, "#storeOrganizations organizations inserted into the table successfully");
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            dbHelper.close();
            db.close();
        }
    }

    /**
     * @param answer Object can be a string, JSONObject or JSONArray
     */
    public void storeAnswers(Survey survey, Object answer) {

        // Only a null answer or one whose text is empty is skipped; an empty JSONObject still
        // prints as "{}" and is stored.
        if (answer == null || TextUtils.isEmpty(answer.toString())) {
            return;
        }
        // The type check comes after the empty check, so an empty value of any type returns
        // silently instead of throwing.
        if (!(answer instanceof String) && !(answer instanceof JSONObject) && !(answer instanceof JSONArray)) {
            throw new IllegalArgumentException("Answer of a question can only be store as a String, JSONObject or JSONArray");
        }
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // A null survey throws here inside the try, so the exception is printed and no row is
            // inserted.
            values.put(DBHelper.COL_SURVEY_ID, survey.getID());
            values.put(DBHelper.COL_ANSWER, answer.toString());
            // The time is milliseconds since the epoch, as a long. The TEXT column keeps it as
            // decimal text, so 123456 is stored as "123456", and deleteAnswers later matches
            // against that text.
            values.put(DBHelper.COL_SURVEY_TIME, new Date().getTime());
            values.put(DBHelper.COL_LOCATION, Utils.getLocation().toString());
            values.put(DBHelper.COL_SURVEY_NAME, survey.getName());
            if (db.insert(DBHelper.TABLE_ANSWERS, null, values) == -1) {
                Log.d(TAG, "#storeAnswers Error inserting the answer into the table");
            } else {
                Log.d(TAG, "#storeAnswers answer inserted into the table successfully");
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            dbHelper.close();
            db.close();
        }
    }

    /**
     * deletes the data from all the tables
     */
    public void clearAllTables() {

        // The questions table is not touched here; deleteAllQuestions empties it.
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete(DBHelper.TABLE_SURVEYS, null, null);
            db.delete(DBHelper.TABLE_ORGANIZATIONS, null, null);
            db.delete(DBHelper.TABLE_ANSWERS, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    /**
     * deletes the data from the surveys table
     */
    public void clearSurveysTable() {
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete(DBHelper.TABLE_SURVEYS, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    /**
     * deletes the data from the organization table
     */
    public void clearOrganizationsTable() {
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete(DBHelper.TABLE_ORGANIZATIONS, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }

    /**
     * retrieves organizations from corresponding table
     *
     * @return list of organizations
     */
    public ArrayList<Organization> retrieveOrganizations() {
        // Stays null unless a row is parsed, so an empty table and a parse error both give null.
        ArrayList<Organization> organizations = null;
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String jsonStr;

        Cursor cur = null;
        try {
            cur = db.query(DBHelper.TABLE_ORGANIZATIONS, null, null, null, null, null, null);

            // Returning inside try still runs the finally block, so the cursor and database are
            // closed.
            if (cur == null) return null;
            if (cur.getCount() == 0) return null;

            // A fresh cursor sits before the first row. One moveToNext lands on row 0 and ends the
            // loop, so only the first row is read, which is the single row storeOrganizations
            // writes.
            while (cur.isBeforeFirst()) {
                cur.moveToNext();
                jsonStr = cur.getString(cur.getColumnIndex(DBHelper.COL_DATA));
                JSONArray orgArr = new JSONArray(jsonStr);
                organizations = Organization.toOrganizations(orgArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            dbHelper.close();
            db.close();
        }

        return organizations;
    }

    /**
     * retrieves surveys from corresponding table
     *
     * @return list of surveys
     */
    public ArrayList<Survey> retrieveSurveys() {

        ArrayList<Survey> surveys = null;
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String jsonStr;

        Cursor cur = null;
        try {
            cur = db.query(DBHelper.TABLE_SURVEYS, null, null, null, null, null, null);

            if (cur == null) return null;
            if (cur.getCount() == 0) return null;

            // As in retrieveOrganizations, only the first row is read, and its JSON array is
            // turned into models by Survey.parse.
            while (cur.isBeforeFirst()) {
                cur.moveToNext();
                jsonStr = cur.getString(cur.getColumnIndex(DBHelper.COL_DATA));
                JSONArray surveysArr = new JSONArray(jsonStr);
                surveys = Survey.parse(surveysArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            dbHelper.close();
            db.close();
        }

        return surveys;
    }

    /**
     * get list of surveys, which belong to specified organization id
     *
     * @param organizationId
     * @return array of surveys
     */
    public ArrayList<Survey> getSurveysByOrganizationId(String organizationId) {
        // Returns null when the id is null or no surveys are stored, and an empty list when
        // surveys exist but none match. Otherwise it returns the matching surveys in stored order.
        ArrayList<Survey> surveys = null;
        if (organizationId == null) {
            return null;
        }
        ArrayList<Survey> allSurveys = retrieveSurveys();
        if (allSurveys != null) {
            surveys = new ArrayList<>();
            for (int i = 0; i < allSurveys.size(); i++) {
                Survey survey = allSurveys.get(i);
                String organizationIdCurrent = survey.getOrgId();
                // Calling equals on the argument means a survey whose org id is null does not
                // throw; it just does not match.
                if (organizationId.equals(organizationIdCurrent)) {
                    surveys.add(survey);
                }
            }
        }
        return surveys;
    }

    /**
     * retrieves the count of surveys belongs to specified organization id
     *
     * @param organizationId
     * @return number of surveys
     */
    public int getSurveyCountByOrganizationId(String organizationId) {
        int surveyCount = 0;
        ArrayList<Survey> surveys = getSurveysByOrganizationId(organizationId);
        // Both null results of getSurveysByOrganizationId count as 0.
        if (surveys != null) {
            surveyCount = surveys.size();
        }
        return surveyCount;
    }


    /**
     * retrieves the number of surveys answered,
     *
     * @return number of surveys answered
     */
    public int getTakenSurveyCount() {
        int takenSurveyCount = 0;
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cur = null;
        try {
            // Counts answer rows, not distinct surveys: three stored answers for one survey give
            // 3.
            String sql = "SELECT " + DBHelper.COL_SURVEY_ID + " FROM " + DBHelper.TABLE_ANSWERS + ";";
            cur = db.rawQuery(sql, null);

            // Both early returns give 0, and the finally block still closes the cursor and
            // database.
            if (cur == null) return takenSurveyCount;
            if (cur.getCount() == 0) return takenSurveyCount;
            takenSurveyCount = cur.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            dbHelper.close();
            db.close();
        }
        return takenSurveyCount;
    }


    /**
     * retrieves the number of organizations
     *
     * @return number of organizations
     */
    public int getOrganizationCount() {
        int orgCount = 0;
        // Re-reads and parses the whole organizations JSON just to count it, so an empty table or
        // a parse failure gives 0.
        ArrayList<Organization> orgs = retrieveOrganizations();
        if (orgs != null) {
            orgCount = orgs.size();
        }
        return orgCount;
    }


    /**
     * retrieves all answers from corresponding table
     *
     * @return all answers
     */
    public ArrayList<Answer> getAllAnswers() {

        // Starts empty, so a failure before the first row returns an empty list. An empty table
        // returns null through the check below. A failure part way returns the answers read so
        // far.
        ArrayList<Answer> allAnswers = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cur = null;
        try {
            String[] columns = {DBHelper.COL_SURVEY_ID, DBHelper.COL_ANSWER, DBHelper.COL_LOCATION, DBHelper.COL_SURVEY_TIME, DBHelper.COL_SURVEY_NAME};
            cur = db.query(DBHelper.TABLE_ANSWERS, columns, null, null, null, null, null);

            if (cur == null) return null;
            if (cur.getCount() == 0) return null;

            // The inner loop walks every row. When it finishes, the cursor is past the last row,
            // isBeforeFirst is false, and the outer loop stops after one pass.
            while (cur.isBeforeFirst()) {
                while (cur.moveToNext()) {
                    String surveyId = cur.getString(cur.getColumnIndex(DBHelper.COL_SURVEY_ID));
                    String answer = cur.getString(cur.getColumnIndex(DBHelper.COL_ANSWER));
                    String location = cur.getString(cur.getColumnIndex(DBHelper.COL_LOCATION));
                    // The time is read back as the text form that storeAnswers wrote.
                    String time = cur.getString(cur.getColumnIndex(DBHelper.COL_SURVEY_TIME));
                    String surveyName = cur.getString(cur.getColumnIndex(DBHelper.COL_SURVEY_NAME));


                    allAnswers.add(new Answer(surveyId, answer, location, time, surveyName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            dbHelper.close();
            db.close();
        }

        return allAnswers;
    }


    public ArrayList<SyncableSurvey> getSyncableSurveys() {

        ArrayList<SyncableSurvey> syncableSurveys = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cur = null;
        try {
            // DISTINCT applies to id, name and time together. Two answers of one survey stored
            // with the same millisecond time give one entry, while different times give separate
            // entries.
            String selection = "SELECT DISTINCT " + DBHelper.COL_SURVEY_ID + "," + DBHelper.COL_SURVEY_NAME + "," + DBHelper.COL_SURVEY_TIME + " FROM " + DBHelper.TABLE_ANSWERS + ";";
            cur = db.rawQuery(selection, null);

            // An empty answers table returns null rather than the empty list created above.
            if (cur == null) return null;
            if (cur.getCount() == 0) return null;

            while (cur.isBeforeFirst()) {
                while (cur.moveToNext()) {
                    String surveyName = cur.getString(cur.getColumnIndex(DBHelper.COL_SURVEY_NAME));
                    String surveyTime = cur.getString(cur.getColumnIndex(DBHelper.COL_SURVEY_TIME));
                    syncableSurveys.add(new SyncableSurvey(surveyName, surveyTime));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            dbHelper.close();
            db.close();
        }


        return syncableSurveys;
    }


    /**
     * deletes all the answers from the db
     */
    public void deleteAllAnswers() {
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            // A where clause of "1" matches every row, and Android's SQLiteDatabase.delete then
            // returns the number of rows removed.
            int rowsAffected = db.delete(DBHelper.TABLE_ANSWERS, "1", null);

            if (rowsAffected < 0) {
                Log.w(TAG, "#deleteAllAnswers Deletion failed. rowsAffected: " + rowsAffected);
            } else {
                Log.v(TAG, "#deleteAllAnswers Deletion SUCCESSFUL. rowsAffected: " + rowsAffected);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }


    /**
     * Deletes the given answers, each found by its survey id and the time it was stored.
     */
    public void deleteAnswers(ArrayList<Answer> answers) {
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // A null list throws here and is caught, so nothing is deleted.
            for (Answer answer : answers) {
                // Every row with this survey id and time text is removed, so rows sharing both
                // values are removed together. The time must be the same text that storeAnswers
                // stored.
                db.delete(DBHelper.TABLE_ANSWERS, DBHelper.COL_SURVEY_ID + " =? AND " + DBHelper.COL_SURVEY_TIME + " =?",
                        new String[]{answer.getSurveyId(), answer.getTime()});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }


    public void deleteAllQuestions() {
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            // As in deleteAllAnswers, "1" removes every row and makes the return value the count
            // of removed rows.
            int rowsAffected = db.delete(DBHelper.TABLE_QUESTIONS, "1", null);

            if (rowsAffected < 0) {
                Log.w(TAG, "#deleteAllQuestions Deletion failed. rowsAffected: " + rowsAffected);
            } else {
                Log.v(TAG, "#deleteAllQuestions Deletion SUCCESSFUL. rowsAffected: " + rowsAffected);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }


    /**
     * @return ArrayList<String> of all the distinct survey Ids.
     */
    private ArrayList<String> getAllSurveyIds() {

        // Null when the answers table is empty; otherwise each distinct survey id in the order the
        // query returns them.
        ArrayList<String> surveyIDs = new ArrayList<>();
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cur = null;
        try {
            String selection = "SELECT DISTINCT " + DBHelper.COL_SURVEY_ID + " FROM " + DBHelper.TABLE_ANSWERS + ";";
            cur = db.rawQuery(selection, null);

            if (cur == null) return null;
            if (cur.getCount() == 0) return null;

            while (cur.isBeforeFirst()) {
                while (cur.moveToNext()) {
                    String surveyID = cur.getString(cur.getColumnIndex(DBHelper.COL_SURVEY_ID));
                    // Logs the size before the add, so the first row logs 0.
                    Log.v(TAG, "#getAllSurveyIds syncableSurveys.size: " + surveyIDs.size());
                    surveyIDs.add(surveyID);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            dbHelper.close();
            db.close();
        }

        return surveyIDs;
    }


    /**
     * Gets the type for question specified by questionId for survey specified by surveyId.
     *
     * @param questionId - Id of the question we are trying to get the type for.
     * @param surveyId   - Id survey the question belongs to.
     * @return type of question
     */
    public String getTypeForId(String questionId, String surveyId) {
        // Stays null when no question matches or when the query fails.
        String questionType = null;
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cur = null;
        try {
            String[] columns = {DBHelper.COL_QUESTION_TYPE};
            String selection = DBHelper.COL_QUESTION_ID + " =? AND " + DBHelper.COL_QUESTION_SURVEY_ID + " =?";
            // String.valueOf turns a null id into the text "null", so a null argument matches only
            // rows stored with that text.
            String[] selectionArgs = {String.valueOf(questionId), String.valueOf(surveyId)};

            cur = db.query(DBHelper.TABLE_QUESTIONS, columns, selection, selectionArgs, null, null, null);


            if (cur == null) return null;
            if (cur.getCount() == 0) return null;

            // Only the first row the query returns is used, so duplicates from repeated
            // storeQuestions calls make no difference unless their types differ.
            while (cur.isBeforeFirst()) {
                cur.moveToNext();
                questionType = cur.getString(cur.getColumnIndex(DBHelper.COL_QUESTION_TYPE));

                Log.i(TAG, "#getTypeForId jsonStr: " + questionType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            dbHelper.close();
            db.close();
        }

        return questionType;
    }


    /**
     * Stores questions against a survey.
     *
     * @param questions List of questions.
     */
    public void storeQuestions(ArrayList<Question> questions, String surveyId) {

        // A null or empty list returns without opening the database.
        if (questions == null || questions.size() == 0) return;

        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // Each question is inserted as a new row with no check for an existing one, so storing
            // the same questions twice leaves duplicates; deleteAllQuestions clears the table.
            for (int i = 0; i < questions.size(); i++) {
                ContentValues values = new ContentValues();
                Question question = questions.get(i);

                values.put(DBHelper.COL_QUESTION_ID, question.getId());
                values.put(DBHelper.COL_QUESTION_SURVEY_ID, surveyId);
                values.put(DBHelper.COL_QUESTION_TYPE, question.getType());
                values.put(DBHelper.COL_QUESTION_INPUT_TYPE, question.getInputType());

                values.put(DBHelper.COL_QUESTION_NAME, question.getName());
                // A failed insert is logged, and the loop goes on with the next question.
                if (db.insert(DBHelper.TABLE_QUESTIONS, null, values) == -1) {
                    Log.d(TAG, "#storeQuestions Error inserting the question into the table");
                } else {
                    Log.d(TAG, "#storeQuestions question inserted into the table successfully");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.close();
            db.close();
        }
    }
}
