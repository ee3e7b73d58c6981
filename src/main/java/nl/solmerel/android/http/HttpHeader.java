/*
 * Holds the Authorization header name as a shared string constant.
 */
package nl.solmerel.android.http;

public class HttpHeader {

	public static final String AUTHORIZATION = "Authorization";
}
