/*
 * Defines the SQLite schema for the app's local database and creates or upgrades it through
 * Android's SQLiteOpenHelper. Four tables are built from the column and table constants. The
 * surveys and organizations tables each hold JSON text in a single data column. The answers table
 * holds one row per stored answer, and the questions table holds one row per question of a survey.
 * The framework calls onCreate on first open, and calls onUpgrade when the stored version is below
 * DATABASE_VERSION.
 */
package nl.solmerel.getsurveyapp.dboperations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    public static final String COL_ID = "_id";
    public static final String COL_DATA = "data";
    public static final String COL_QUESTION_ID = "question_id";
    public static final String COL_QUESTION_NAME = "name";
    public static final String COL_QUESTION_TYPE = "question_type";
    public static final String COL_QUESTION_INPUT_TYPE = "input_type";
    /**
     * Has the same value, "survey_id", as COL_SURVEY_ID; this constant is used for the questions
     * table and COL_SURVEY_ID for the answers table.
     */
    public static final String COL_QUESTION_SURVEY_ID = "survey_id";
    public static final String TABLE_ORGANIZATIONS = "organizations";
    public static final String TABLE_SURVEYS = "surveys";
    public static final String TABLE_ANSWERS = "answers";
    public static final String TABLE_QUESTIONS = "questions";
    public static final String COL_SURVEY_ID = "survey_id";
    public static final String COL_SURVEY_NAME = "survey_name";
    public static final String COL_ANSWER = "answers";
    public static final String COL_LOCATION = "location";
    public static final String COL_SURVEY_TIME = "survey_time";

    private static final String TAG = DBHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "getsurveyapp.db";
    /**
     * Raising this number makes the framework call onUpgrade on devices whose database carries a
     * lower version.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String CREATE_TABLE_SURVEYS = "CREATE TABLE IF NOT EXISTS " + TABLE_SURVEYS + " (" + COL_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COL_DATA + " BLOB NOT NULL);";
    private static final String CREATE_TABLE_ORGANIZATIONS = "CREATE TABLE IF NOT EXISTS " + TABLE_ORGANIZATIONS + " (" + COL_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COL_DATA + " BLOB NOT NULL);";
    private static final String CREATE_TABLE_ANSWERS = "CREATE TABLE IF NOT EXISTS " + TABLE_ANSWERS + " (" + COL_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COL_SURVEY_ID + " TEXT NOT NULL, " + COL_ANSWER + " TEXT NOT NULL, " +
            COL_LOCATION + " TEXT NOT NULL, " + COL_SURVEY_TIME + " TEXT NOT NULL, " + COL_SURVEY_NAME + " TEXT NOT NULL);";

    /**
     * onUpgrade also runs this statement, and IF NOT EXISTS keeps it from failing when the table
     * is already present.
     */
    private static final String CREATE_TABLE_QUESTIONS = "CREATE TABLE IF NOT EXISTS " + TABLE_QUESTIONS + " (" + COL_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + COL_QUESTION_ID + " TEXT NOT NULL, " + COL_QUESTION_SURVEY_ID + " TEXT NOT NULL, " +
            COL_QUESTION_TYPE + " TEXT NOT NULL, " + COL_QUESTION_INPUT_TYPE + " TEXT NOT NULL, " + COL_QUESTION_NAME + " TEXT NOT NULL);";
    private static final String ALTER_TABLE_ANSWERS = "ALTER TABLE " + TABLE_ANSWERS
            + " ADD " + COL_LOCATION + " TEXT NOT NULL, " + COL_SURVEY_TIME + " TEXT NOT NULL;";


    public DBHelper(Context context) {
        // A null factory means the default cursor factory is used; the name picks the file, and
        // the version decides whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "#onCreate Creating required tables");
        db.execSQL(CREATE_TABLE_SURVEYS);
        db.execSQL(CREATE_TABLE_ORGANIZATIONS);
        db.execSQL(CREATE_TABLE_ANSWERS);
        db.execSQL(CREATE_TABLE_QUESTIONS);
        Log.d(TAG, "#onCreate tables created successfully!");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This runs only for the exact step from 3 to 4. An upgrade from 3 to 6 skips it and goes
        // straight to the check below.
        if (oldVersion == 3 && newVersion == 4) {
            db.execSQL(ALTER_TABLE_ANSWERS);
        }
        // Moving from an earlier version to 6 adds the questions table and leaves rows in the
        // other tables as they are.
        if (oldVersion < 6 && newVersion == 6) {
            db.execSQL(CREATE_TABLE_QUESTIONS);
        }

        Log.d(TAG, "#onUpgrade tables created successfully!");
    }
}
