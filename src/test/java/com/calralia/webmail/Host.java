package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: starts the stand-in host in this JVM once and talks to /webmail as a browser would.
 */
class Host {

	static HttpClient client = HttpClient.newHttpClient();

	static void start() throws Exception {
		ComfireServer.start("stubs/comfire.properties");
	}

	/** Opens a session for user; the login answer is "sid=<id>". */
	static Session login(String user, String password) throws Exception {
		start();
		String r = new String(send("", "application/x-www-form-urlencoded", form("login", user, "password", password).getBytes()).body(), StandardCharsets.UTF_8);
		return new Session(r.trim().substring("sid=".length()));
	}

	/** name, value pairs, URL-encoded (UTF-8). */
	static String form(String... params) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2)
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		return sb.toString();
	}

	static HttpResponse<byte[]> send(String query, String type, byte[] body) throws Exception {
		URI uri = URI.create("http://127.0.0.1:" + ComfireConfig.properties.getProperty("HTTP_PORT") + "/webmail" + query);
		return client.send(HttpRequest.newBuilder(uri).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static class Session {
		String sid;

		Session(String sid) {
			this.sid = sid;
		}

		/** The page for the given name, value pairs (e.g. "SITE", "top"), sent as a form. */
		String get(String... params) throws Exception {
			return new String(getBytes(params), StandardCharsets.UTF_8);
		}

		byte[] getBytes(String... params) throws Exception {
			return response(params).body();
		}

		HttpResponse<byte[]> response(String... params) throws Exception {
			return send("?sid=" + sid, "application/x-www-form-urlencoded", form(params).getBytes());
		}

		/** Sends body as an upload of the file name with MIME type mime; params go in the query. */
		String upload(byte[] body, String name, String mime, String... params) throws Exception {
			String q = "?sid=" + sid + "&" + form("NAS_FILE", name, "NAS_FILE_MIME_TYPE", mime) + (params.length > 0 ? "&" + form(params) : "");
			return new String(send(q, "application/octet-stream", body).body(), StandardCharsets.UTF_8);
		}
	}
}
