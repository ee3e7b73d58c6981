/*
 * Holds the JSON media type as a shared string constant.
 */
package nl.solmerel.android.opensource;

public class MimeType {

	public static final String APPLICATION_JSON = "application/json";
}
