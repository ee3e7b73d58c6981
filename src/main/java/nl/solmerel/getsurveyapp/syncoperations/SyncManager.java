/*
 * Fetches surveys, organizations and preferences from the server into the local database and
 * storage, and uploads the stored answers. syncAll runs the three fetches in that order and then
 * broadcasts a sync-complete intent. Each network call takes a HashMap for output, and
 * uploadSurveyAnswers shares its map with the caller, which reads "status" and "answers" from it.
 * Before an answer is sent, uploadPhotographs swaps the value of each assignment-type question for
 * the URL returned by the photo uploader, changing the Answer object in place.
 */
package nl.solmerel.getsurveyapp.syncoperations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.mustafaferhan.debuglog.DebugLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nl.solmerel.android.opensource.AWSUploader;
import nl.solmerel.getsurveyapp.Organizations;
import nl.solmerel.getsurveyapp.Preferences;
import nl.solmerel.getsurveyapp.common.Constants;
import nl.solmerel.getsurveyapp.common.StorageManager;
import nl.solmerel.getsurveyapp.common.Utils;
import nl.solmerel.getsurveyapp.dboperations.DBManager;
import nl.solmerel.getsurveyapp.models.Answer;
import nl.solmerel.getsurveyapp.models.Organization;
import nl.solmerel.getsurveyapp.models.Preference;
import nl.solmerel.getsurveyapp.models.Survey;
import nl.solmerel.getsurveyapp.restapi.SurveyAppNetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

	private static final String TAG = SyncManager.class.getSimpleName();
	private SurveyAppNetworkManager mNetworkMgr;

	private DBManager mDBManager;
	private Context mContext;
	private StorageManager mStorageManager;

	/**
	 * The token is read once here, so this instance uses the same token for every call it makes.
	 */
	public SyncManager(Context ctx) {
		mContext = ctx;
		mStorageManager = new StorageManager(mContext);
		mNetworkMgr = new SurveyAppNetworkManager(mStorageManager.getToken(),
				Utils.getUserAgent(mContext));
		mDBManager = new DBManager(mContext);
	}

	public void syncAll() {
		retrieveAndStoreSurveys();
		retrieveAndStoreOrganizations();
		retrieveAndStorePreferences();
		// The broadcast goes out after all three fetches whatever their results, so receivers
		// can't tell success from this intent alone.
		Intent i = new Intent("nl.solmerel.surveyapp.intent.sync_complete");
		mContext.sendBroadcast(i);
	}

	private void retrieveAndStorePreferences() {
		HashMap<String, Object> outputData = new HashMap<String, Object>();
		Preference pref = mNetworkMgr.getPreferences(outputData);
		// A null preference counts the same as auto sync turned off.
		if (pref != null && pref.mAutoSync)
			mStorageManager.setValue(Preferences.PREF_AUTO_SYNC, Preferences.PREF_AUTO_SYNC_YES);
		else
			mStorageManager.setValue(Preferences.PREF_AUTO_SYNC, Preferences.PREF_AUTO_SYNC_NO);
	}

	public void retrieveAndStoreSurveys() {
		HashMap<String, Object> outputData = new HashMap<String, Object>();
		ArrayList<Survey> surveys = mNetworkMgr.getSurveys(outputData);
		// The list is turned into a JSONArray because storeSurveys takes JSON.
		JSONArray surveyArr = Survey.toJSONArray(surveys);
		mDBManager.storeSurveys(surveyArr);
	}

	public void retrieveAndStoreOrganizations() {
		HashMap<String, Object> outputData = new HashMap<String, Object>();
		ArrayList<Organization> organizations = mNetworkMgr
				.getOrganizations(outputData);
		// store all organizations
		JSONArray orgsArr = Organization.toJSONArray(organizations);
		mDBManager.storeOrganizations(orgsArr);

		// update user's current organization
		String currentOrgID = mStorageManager.getValue(
				"nl.solmerel.surveyapp.current_org.id", null);
		// If no current org is stored, or Organizations.isDeletedFromServer reports the stored
		// one, the first org returned becomes current. For example, stored id 7 with returned orgs
		// 3 and 5 makes org 3 current. With a null or empty list the old id stays.
		if (currentOrgID == null
				|| Organizations.isDeletedFromServer(currentOrgID,
						organizations)) {
			if (organizations != null && organizations.size() > 0) {
				Organizations.setCurrentOrganization(organizations.get(0),
						mStorageManager);
			}
		}
	}

	/**
	 * Each answer becomes an object with survey, doc, loc and date keys. If building a field
	 * throws, the partly filled object is still added. The answers read are put in outputData
	 * under "answers".
	 */
	public void uploadSurveyAnswers(HashMap<String, Object> outputData) {
		JSONArray answers = new JSONArray();
		ArrayList<Answer> answersWithSurveyIds = mDBManager.getAllAnswers();
		// Stored before the loop, so the caller can delete exactly the answers that were read
		// here.
		outputData.put("answers", answersWithSurveyIds);
		for (int i = 0; i < answersWithSurveyIds.size(); i++) {
			Answer answer = answersWithSurveyIds.get(i);
			// Runs before the JSON is built because it rewrites the answer text, so doc carries
			// uploaded photo URLs in place of local file paths.
			uploadPhotographs(answer); // Upload photographs of Assignment type questions 
			JSONObject answerJSON = new JSONObject();
			try {
				answerJSON.put("survey",
						answer.getSurveyId());
				answerJSON.put("doc", new JSONObject(answer
						.getAnswer()));
				answerJSON.put("loc", new JSONObject(answer
						.getLocation()));
				answerJSON.put("date", answer.getTime());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			answers.put(answerJSON);
		}
		Log.v(TAG, "#uploadSurveyAnswers answers before uploading: " + answers);
		mNetworkMgr.uploadAnswers(answers, outputData);
	}

	private void uploadPhotographs(Answer answer) {
		JSONObject answerJson = null;
		try {
			answerJson = new JSONObject(answer.getAnswer());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each key is a question id, looked up together with the answer's survey id to get the
		// question type.
		Iterator<String> questionIds = answerJson.keys();
		DebugLog.v("While loop started ===========================> ");
		while (questionIds.hasNext()) {
			String questionId = questionIds.next();
			String quesType = mDBManager.getTypeForId(questionId, answer.getSurveyId());
			Log.v(TAG, "questionId: " + questionId + " quesType: " + quesType + " surveyId: " + answer.getSurveyId());
			// Only assignment questions are touched, matched case-insensitively; a null type skips
			// the key.
			if (quesType != null && quesType.equalsIgnoreCase("assignment")) {
				String filePath = null;
				try {
					filePath = answerJson.getString(questionId);
					DebugLog.v("Base64Image filePath: " + filePath);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				DebugLog.i("filePath: " + filePath);
				if (filePath != null) {
					URL photoUrlOnS3 = null;
					try {
						// A new uploader is built for each photo.
						AWSUploader awsUploader = new AWSUploader("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_KEY", Constants.AMAZON_BUCKET_ID);
						photoUrlOnS3 = awsUploader.uploadPhotograph(filePath);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (Error e) {
						e.printStackTrace();
					}

					// If the upload throws or returns null, the question keeps its local file path
					// in the answer.
					if (answer != null && photoUrlOnS3 != null) {
						try {
							answerJson.put(questionId, photoUrlOnS3.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					DebugLog.i("filePath is null");
				}
			} else {
				DebugLog.i("NOT an ASSIGNMENT type question");
			}
		}
		DebugLog.v("End While  ===========================> ");
		DebugLog.v("answerJson: " + answerJson);
		// Writing the rebuilt JSON back into the Answer is what lets uploadSurveyAnswers send the
		// URLs.
		answer.setAnswer(answerJson.toString());
		
		DebugLog.v("answer.getQuesType(): " + answer.getQuesType());
	}

	/**
	 * Decodes base64 image text to bytes, writes them to a file through Utils.writeImage and
	 * returns its path; null input returns null. In dev builds it also decodes the bytes as a
	 * bitmap only to log its width and height.
	 */
	private String writeImage(String base64Image) {
		String filePath = null;

		if (base64Image != null) {
			if (!base64Image.startsWith("http")
					|| !base64Image.startsWith("https")) {
				byte[] imageData = Base64.decode(base64Image, 0);
				filePath = Utils.writeImage(mContext, imageData);

				if (Constants.IS_DEV) {
					Bitmap image = BitmapFactory.decodeByteArray(imageData, 0,
							imageData.length);
					Log.v(TAG,
							"#writeImage wdth: " + image.getWidth() + " ht: "
									+ image.getHeight());
				}
			}
		} else {
			Log.v(TAG,
					"#writeImage Assignment answer has URL");
		}
		
		return filePath;
	}
}
