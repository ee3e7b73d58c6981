package nl.solmerel.getsurveyapp.restapi;

import android.util.Base64;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import nl.solmerel.android.http.HttpHeader;
import nl.solmerel.android.opensource.MimeType;
import nl.solmerel.android.opensource.NetworkManager;
import nl.solmerel.getsurveyapp.common.Constants;
import nl.solmerel.getsurveyapp.models.Organization;
import nl.solmerel.getsurveyapp.models.Preference;
import nl.solmerel.getsurveyapp.models.Survey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the survey app REST API. Every request carries the token, Authorization and
 * User-Agent headers. Callers learn the HTTP result only through outputData, under "status" and,
 * for POST and PUT errors, "message".
 */
public class SurveyAppNetworkManager extends NetworkManager {

	public static final String TAG = SurveyAppNetworkManager.class.getSimpleName();

	// The setting surveyapp.server points the app at another server; the address here is the default.
	public static final String SERVER_SURVEY_APP = System.getProperty("surveyapp.server", "https://questionnaire-host.example/");
	public static final String SERVER_SURVEY_APP_FORGOT_PASSWD = "https://questionnaire-host.example/users/forgot-password";
	
	private static final String API_VERSION = "api/1";
	
	private static final String API_SURVEYS = SERVER_SURVEY_APP + API_VERSION + "/surveys";
	private static final String API_AUTHENTICATE = SERVER_SURVEY_APP + API_VERSION + "/auth";
	private static final String API_PREFERENCES = SERVER_SURVEY_APP + API_VERSION + "/preferences";
	private static final String API_ORGANIZATIONS = SERVER_SURVEY_APP + API_VERSION + "/organizations";
    private static final String API_SYNC = SERVER_SURVEY_APP + API_VERSION + "/sync";
	
	String mAuthToken;
    private String mUserAgent;
	
    /**
     * constructor for this class
     * @param authToken auth token for all requests
     * @param userAgent
     *        user agent string to set in all requests
     */
	public SurveyAppNetworkManager(String authToken, String userAgent) {
		mAuthToken = authToken;
        this.mUserAgent = userAgent;
    }
	
	/**
	 * <pre>
	 * Call the login api of surveyapp using the provided inputData.
	 * 
	 * The outputData is filled with the auth token and the name.
	 * </pre>	 * 
	 * @param inputData
	 *            the data object
	 * @param outputData
	 *            the output data
	 */
	public boolean login(JSONObject inputData, HashMap<String, Object> outputData) {
		
	    boolean retVal = false;

	    if (Constants.IS_DEV) {
			Log.d(TAG, "#login inputData: " + inputData);
		}

		// postDataToUrl fills outputData with "status", and with "message" when the request fails.
		// On success this method also adds "token" and "name".
		String strResp = postDataToUrl(API_AUTHENTICATE, inputData, outputData);
		
		// The status stays 0 when outputData is null or has no "status" key, which sends the call
		// down the failure branch.
		int statusCode = 0;
		if(outputData != null && outputData.containsKey("status")) {
			statusCode = (Integer) outputData.get("status");
		}
		// Both 200 and 201 count as success here and in the getters below.
		if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
			Log.w(TAG, "#login RespCode other than 200 received");
			/**
			 * Leave retVal to be false
			 */
		}
		else {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(strResp);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.d(TAG, "#login response parsed: " + (jsonObj != null));
			
			try {
				// A missing "token" or "name" key just leaves that entry out of outputData.
				String token = null;
				if(jsonObj.has("token")) {
					token = jsonObj.getString("token");
				}
				String name = null;
				if(jsonObj.has("name")) {
					name = jsonObj.getString("name");
				}
				if(token != null) {
					outputData.put("token", token);
					retVal = true;
				}
				if(name != null) {
					outputData.put("name", name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}

	
	/**
	 * <pre>
	 * Get surveys defined in api. 
	 * 
	 * The outputData is filled with the response field.	 * 
	 * </pre>	 * 
	 * 
	 * @param outputData
	 *            the output data
	 * @return {@link ArrayList<Survey>} the API response
	 */

	public ArrayList<Survey> getSurveys(HashMap<String, Object> outputData) {
		
		ArrayList<Survey> surveys = null;
		JSONArray respArr = null;

		String strResp = getFromUrl(API_SURVEYS, outputData);
		
		// Returning early on a null body or empty outputData avoids unboxing a missing "status"
		// below. This happens, for example, when the connection could not be opened.
		if(strResp == null || outputData == null || outputData.size() == 0) {
			return null;
		}
		
		int statusCode = (Integer) outputData.get("status");
		if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
			Log.w(TAG, "#getSurveys RespCode other than 200 received");
			surveys = null;
		}
		else {
			try {
				respArr = new JSONArray(strResp);
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			surveys = Survey.parse(respArr);
		}
		return surveys;
	}
	
	/**
	 * <pre>
	 * Get preferences last updated for current user (defined by Auth token)
	 * 
	 * The outputData is filled with the response field.	 * 
	 * </pre>	 * 
	 * 
	 * @param outputData
	 *            the output data
	 * @return {@link Preference} the API response
	 */
	public Preference getPreferences(HashMap<String, Object> outputData) {

		Preference preference = null;

		String strResp = getFromUrl(API_PREFERENCES, outputData);

		if(strResp == null || outputData == null || outputData.size() == 0) {
			return null;
		}

		int statusCode = (Integer) outputData.get("status");
		if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
			Log.w(TAG, "#getPreferences RespCode other than 200 received statusCode: " + statusCode);
            preference = null;
		}
		else {
			
			Log.d(TAG, "#getPreferences response: " + strResp);

			try {
				
				// A parse failure is only logged and leaves preference null.
				JSONObject preferenceObj = new JSONObject(strResp);
				preference = Preference.parse(preferenceObj);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return preference;
	}
	
	/**
	 * <pre>
	 * Save preferences updated for current user (defined by Auth token). Token is used to identify user account
	 * Some organizational attributes maybe updated.
	 * 
	 * The outputData is filled with the response field.	 * 
	 * </pre>	 * 
	 * 
	 * @param outputData
	 *            the output data
	 * @return {@link Boolean} true when the server answered 200 or 201
	 */
	public boolean setPreferences(JSONObject inputData, HashMap<String, Object> outputData) {

		// outputData must be non-null. As in login, the status stays 0 when no "status" was
		// recorded, for example when there was no connection, which counts as a failure.
		String strResp = putDataToUrl(API_PREFERENCES, inputData, outputData);

		int statusCode = 0;
		if(outputData.containsKey("status")) {
			statusCode = (Integer) outputData.get("status");
		}
		if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
			Log.w(TAG, "#setPreferences RespCode other than 200 received statusCode: " + statusCode);
            return false;
		}
		else {
			
			Log.d(TAG, "#setPreferences response: " + strResp);

		}

		return true;
	}
	/**
	 * <pre>
	 * Get Organizations user is a part in
	 * 
	 * The outputData is filled with the response field.	 * 
	 * </pre>	 * 
	 * 
	 * @param outputData
	 *            the output data
	 * @return {@link ArrayList<Organization>} the API response
	 */
	public ArrayList<Organization> getOrganizations(HashMap<String, Object> outputData) {
		
		ArrayList<Organization> organizations = null;
		JSONArray jsonResp = null;

		String strResp = getFromUrl(API_ORGANIZATIONS, outputData);
		
		// This guard matches the getters above: no body or no recorded status returns null, not an
		// empty list.
		if(strResp == null || outputData == null || outputData.size() == 0) {
			return null;
		}
		
		int statusCode = (Integer) outputData.get("status");
		if(statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
			Log.e(TAG, "#getOrganizations RespCode other than 200 received statusCode: " + statusCode);
			organizations = null;
		}
		else {
			try {
				jsonResp = new JSONArray(strResp);
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			organizations = Organization.toOrganizations(jsonResp);
		}

		return organizations;
	}
	
	/**
	 * <pre>
	 * Do an HTTP Get on the provided url. The outputData is filled with the status key
	 * This method adds the auth header.
	 * The calling method must provide a non-null outputData in order to check the status code
	 * </pre>
	 * 
	 * @param strUrl
	 *            the str url
	 * @param outputData
	 *            the output data
	 * @return the string
	 */
	private String getFromUrl(String strUrl, HashMap<String, Object> outputData) {
		// GET helper. The body is returned only on success. For 4xx and 5xx responses,
		// getInputStream throws, the error body is only logged, and null is returned.
		HttpURLConnection con = null;
		URL url = null;
		
		try {
			url = new URL(strUrl);
			Log.v(TAG, "#getFromUrl url: " + url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String strResp = null;

		try {
			con = (HttpURLConnection) url.openConnection();
			
			super.executeHttpGet(con);
			
			/**
			 * This is specific to app
			 */
			this.addCommonHeaders(con);
			
			strResp = super.readStream(con.getInputStream());
			
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
			Log.e(TAG, "#getFromUrl FileNotFoundException while making an API call. Reason: " + fileNotFoundException.getMessage());
			// con can be null here if opening the connection itself failed.
			if(con.getErrorStream() != null) {
				Log.v(
						TAG, 
						"#getFromUrl FileNotFoundException Error from the errorStream. Reason: " 
						+ super.readStream(con.getErrorStream())
				);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "#getFromUrl Exception while making an API call. Reason: " + e.getMessage());
			if(con.getErrorStream() != null) {
				Log.v(
						TAG, 
						"#getFromUrl Exception Error from the errorStream. Reason: " 
						+ super.readStream(con.getErrorStream())
				);
			}
		} finally {
			if (con != null) {
				try {
					Log.d(TAG, "#getFromUrl responseCode: " + con.getResponseCode());
					// The status is recorded in finally, so the caller gets the code even when
					// reading the body failed. If getResponseCode itself throws, "status" stays
					// absent.
					outputData.put("status", con.getResponseCode());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The response code is read before disconnecting.
				con.disconnect();
			}
		}
		return strResp;
	}
	
	/**
	 * <pre>
	 * Do an HTTP POST on the provided url. The outputData is filled with the status key and message in case status is not 200
	 * This method adds the auth header.
	 * The calling method must provide a non-null outputData in order to check the status code
	 * </pre>
	 * 
	 * @param strUrl
	 *            the str url
	 * @param outputData
	 *            the output data
	 * @return the string
	 */
	@Override
	protected String postDataToUrl(String strUrl, Object inputData, HashMap<String, Object> outputData) {
		// POST helper. Unlike GET, it also stores the server's error body under "message" for the
		// caller.
		HttpURLConnection con = null;
		URL url = null;
		
		try {
			url = new URL(strUrl);
			Log.v(TAG, "#postDataToUrl url: " + url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String strResp = null;

		try {
			con = (HttpURLConnection) url.openConnection();
			
			super.executeHttpPost(con, MimeType.APPLICATION_JSON);
			
			/**
			 * This is specific to app
			 */
			this.addCommonHeaders(con);
			
			// A body is written only for non-null input whose string form is non-empty. For
			// JSONObject and JSONArray that string is the JSON text, sent as UTF-8 bytes.
			if (inputData != null && inputData.toString().length() > 0) {
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				byte[] buffer = inputData.toString().getBytes("UTF-8");
				wr.write(buffer, 0, buffer.length);
				wr.flush();
				wr.close();
			}

			// Get the server response
			InputStream is = con.getInputStream();
			if (is != null) {
				strResp = this.readStream(is);
			}
		} catch (FileNotFoundException fileNotFoundException) {
			Log.e(TAG, "#postDataToUrl FileNotFoundException while making an API call. Reason: " + fileNotFoundException.getMessage());
			if(con.getErrorStream() != null) {
				String errMsg = this.readStream(con.getErrorStream());
				Log.v(
						TAG, 
						"#postDataToUrl FileNotFoundException Error from the errorStream. Reason: " 
						+ errMsg
				);
				// The error body the server sent replaces any earlier "message" in outputData.
				outputData.put("message", errMsg);
			}
		} catch (IOException e) {
			Log.e(TAG, "#postDataToUrl IOException while making an API call. Reason: " + e.getMessage());
			if(con.getErrorStream() != null) {
				String errMsg = this.readStream(con.getErrorStream());
				Log.v(
						TAG, 
						"#postDataToUrl IOException Error from the errorStream. Reason: " 
						+ errMsg
				);
				outputData.put("message", errMsg);
			}
		} catch (Exception e) {
			Log.e(TAG, "#postDataToUrl Exception while making an API call. Reason: " + e.getMessage());
			if(con.getErrorStream() != null) {
				String errMsg = this.readStream(con.getErrorStream());
				Log.v(
						TAG, 
						"#postDataToUrl Exception Error from the errorStream. Reason: " 
						+ errMsg
				);
				outputData.put("message", errMsg);
			}
		} finally {
			if (con != null) {
				try {
					Log.d(TAG, "#postDataToUrl responseCode: " + con.getResponseCode());
					// As in getFromUrl, "status" is set in finally for every outcome where the
					// code can still be read.
					outputData.put("status", con.getResponseCode());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				con.disconnect();
			}
		}
		return strResp;
	}

    /**
     * <pre>
     * Do an HTTP PUT on the provided url. The outputData is filled with the status key and message in case status is not 200
     * This method adds the auth header.
     * The calling method must provide a non-null outputData in order to check the status code
     * </pre>
     *
     * @param strUrl
     *            the str url
     * @param inputData
     *            object with httpput payload data
     * @param outputData
     *            the output data
     * @return the string
     */
    @Override
    public String putDataToUrl(String strUrl, Object inputData, HashMap<String, Object> outputData) {
        // PUT helper with the same status and message contract as postDataToUrl.
        HttpURLConnection con = null;
        URL url = null;

        Log.v(TAG, "#putDataToUrl inputData: " + inputData);

        try {
            url = new URL(strUrl);
            Log.v(TAG, "#putDataToUrl url: " + url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String strResp = null;

        try {
            con = (HttpURLConnection) url.openConnection();

            super.executeHttpPut(con, MimeType.APPLICATION_JSON);

            /**
             * This is specific to app
             */
            this.addCommonHeaders(con);

            if (inputData != null && inputData.toString().length() > 0) {
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(inputData.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
            }

            // Get the server response
            InputStream is = con.getInputStream();
            if (is != null) {
                strResp = this.readStream(is);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            Log.e(TAG, "#putDataToUrl FileNotFoundException while making an API call. Reason: " + fileNotFoundException.getMessage());
            if(con.getErrorStream() != null) {
                String errMsg = this.readStream(con.getErrorStream());
                Log.v(
                        TAG,
                        "#putDataToUrl FileNotFoundException Error from the errorStream. Reason: "
                                + errMsg
                );
                outputData.put("message", errMsg);
            }
        } catch (IOException e) {
            Log.e(TAG, "#putDataToUrl IOException while making an API call. Reason: " + e.getMessage());
            if(con.getErrorStream() != null) {
                String errMsg = this.readStream(con.getErrorStream());
                Log.v(
                        TAG,
                        "#putDataToUrl IOException Error from the errorStream. Reason: "
                                + errMsg
                );
                outputData.put("message", errMsg);
            }
        } catch (Exception e) {
            Log.e(TAG, "#putDataToUrl Exception while making an API call. Reason: " + e.getMessage());
            if(con.getErrorStream() != null) {
                String errMsg = this.readStream(con.getErrorStream());
                Log.v(
                        TAG,
                        "#putDataToUrl Exception Error from the errorStream. Reason: "
                                + errMsg
                );
                outputData.put("message", errMsg);
            }
        } finally {
            if (con != null) {
                try {
                    Log.d(TAG, "#putDataToUrl responseCode: " + con.getResponseCode());
                    // A failed PUT still reports its code here; setPreferences relies on this key
                    // being present.
                    outputData.put("status", con.getResponseCode());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                con.disconnect();
            }
        }
        return strResp;
    }
	

    /**
     * Add the authorization header which is common for all apis
     * @param con http connection pointer
     */
	private void addCommonHeaders(HttpURLConnection con) {
		// These headers go on every GET, POST and PUT this class makes. mAuthToken and mUserAgent
		// are sent as given at construction.
		con.setRequestProperty("X-Auth-Token", this.mAuthToken);
		con.setRequestProperty(
				HttpHeader.AUTHORIZATION, 
				"Basic "
				+ Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP)
		);
        con.setRequestProperty("User-Agent", mUserAgent);
	}

    public void uploadAnswers(JSONArray data, HashMap<String, Object> output) {

        // The response body is dropped, so the result is visible only through output's "status"
        // and "message".
        postDataToUrl(API_SYNC, data, output);
    }
}
