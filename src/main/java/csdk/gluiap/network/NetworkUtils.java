/*
 * Performs one blocking HTTP request with HttpURLConnection and packs the status code, the full
 * body bytes and the nonce response header into a NetworkResponse. sendRequest opens and
 * configures the connection, writes a UTF-8 body for POST and PUT, then reads the reply through
 * readAsByteArrayAndClose. I/O failures are returned inside the result rather than thrown.
 */
package csdk.gluiap.network;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class NetworkUtils {

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; both streams are closed even if
	 * a read fails, and an empty stream yields a zero-length array.
	 */
	private static byte[] readAsByteArrayAndClose(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] result;
		try {
			byte[] buffer = new byte[1024];
			while (true) {
				int readLength = in.read(buffer);
				if (readLength < 0) {
					break;
				}
				out.write(buffer, 0, readLength);
			}
			result = out.toByteArray();
		} finally {
			out.close();
			in.close();
		}
		return result;
	}

	@SuppressWarnings("unused")
	private static String readAsStringAndClose(InputStream is) throws IOException {
		BufferedReader reader = null;
		try {
			StringBuilder out = new StringBuilder();
			char[] buffer = new char[1024];
			reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			while (true) {
				int readLength = reader.read(buffer);
				if (readLength < 0) {
					break;
				}
				out.append(buffer, 0, readLength);
			}
			return out.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
			is.close();
		}
	}

	public static NetworkResponse sendRequest(String method, URL url,
											  Map<String, String> headers,
											  String body,
											  int timeoutMs) {
		IOException e = null;
		int statusCode = -1;
		byte[] response = null;
		String nonce = null;

		// Only POST and PUT send a body; for other methods body is ignored. TextUtils.equals
		// returns false for a null method instead of throwing.
		final boolean hasBody = TextUtils.equals(method, "POST") || TextUtils.equals(method, "PUT");

		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			conn.setAllowUserInteraction(false);
			// The same timeoutMs bounds both connecting and each read wait.
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setUseCaches(false);

			if (hasBody) {

				conn.setDoOutput(true);
				conn.connect();

				OutputStream os = conn.getOutputStream();
				try {
					os.write(body.getBytes("UTF-8"));
				} finally {
					os.close();
				}

			} else {
				conn.connect();
			}

			statusCode = conn.getResponseCode();

			InputStream is = null;
			try {
				// error responses (4xx/5xx) carry their body in the error stream
				if (statusCode >= 400) {
					is = conn.getErrorStream();
				} else {
					is = conn.getInputStream();
				}

				// with no body there is no error stream, and the status code is returned with an empty body
				response = is != null ? readAsByteArrayAndClose(is) : new byte[0];
			} finally {
				if (is != null)
				{
					is.close();
				}
			}

			nonce = conn.getHeaderField("nonce");
		} catch (IOException _e) {

			// On any IOException the partial status, body and nonce are discarded, so callers see
			// statusCode -1 with null response and nonce, plus the exception.
			e = _e;
			statusCode = -1;
			response = null;
			nonce = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return new NetworkResponse(statusCode, response, nonce, e);
	}
}
