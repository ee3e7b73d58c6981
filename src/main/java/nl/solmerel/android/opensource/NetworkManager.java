package nl.solmerel.android.opensource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Base of the REST clients. The execute methods only prepare a connection, so a subclass can still
 * add its own headers before the request is sent.
 */
public abstract class NetworkManager {

	private static final int TIMEOUT_MILLIS = 30000;

	protected void executeHttpGet(HttpURLConnection con) throws IOException {
		prepare(con, "GET");
	}

	protected void executeHttpPost(HttpURLConnection con, String contentType) throws IOException {
		prepare(con, "POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
	}

	protected void executeHttpPut(HttpURLConnection con, String contentType) throws IOException {
		prepare(con, "PUT");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
	}

	private void prepare(HttpURLConnection con, String method) throws IOException {
		con.setRequestMethod(method);
		con.setConnectTimeout(TIMEOUT_MILLIS);
		con.setReadTimeout(TIMEOUT_MILLIS);
		con.setDoInput(true);
		con.setUseCaches(false);
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it. A read error gives what was read so far.
	 */
	protected String readStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(out.toByteArray(), Charset.forName("UTF-8"));
	}

	/**
	 * POSTs inputData to strUrl; outputData receives "status" and, on failure, "message".
	 */
	protected abstract String postDataToUrl(String strUrl, Object inputData, HashMap<String, Object> outputData);

	/**
	 * PUTs inputData to strUrl; outputData receives "status" and, on failure, "message".
	 */
	protected abstract String putDataToUrl(String strUrl, Object inputData, HashMap<String, Object> outputData);
}
