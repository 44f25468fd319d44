package com.calralia.server;

import com.calralia.thread.nasObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stands in for the groupware server program (the host is not part of this project): it loads the
 * host's settings, starts the directory server (in-memory LDAP, loaded from the LDIF file), opens
 * the database connection, starts the webmail module and serves its pages over HTTP.
 * <p>
 * /webmail: a request with login and password opens a session; every other request needs the
 * session id (sid). SPO_&lt;key&gt; parameters are kept in the session as &lt;key&gt;, all others
 * go to the request. SITE names a page; stubs/sites.properties lists its module tags (the host's
 * templates are not here), and each tag runs through InitWorker.work. A request body that is not a
 * form is an upload. /servlet/webdav.documents/&lt;folder&gt;/&lt;file&gt;: PUT stores a document
 * under the documents directory.
 */
public class ComfireServer {

	private static final String[] SHOWN = { "error", "success", "msg", "nmail_stat", "AuthentificationFailedException" };

	private static boolean started;
	private static Properties sites = new Properties();
	private static Connection con;
	private static Hashtable sessions = new Hashtable();
	private static Object lock = new Object();
	private static SecureRandom random = new SecureRandom();

	/** One session: the user, the password and the session map. */
	private static class Session {
		String login;
		String password;
		Hashtable global = new Hashtable();
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/comfire.properties");
	}

	/**
	 * Starts the directory server, the module and the HTTP server once in this JVM; returns when
	 * the HTTP server listens.
	 */
	public static synchronized void start(String settingsFile) throws Exception {
		if (started)
			return;
		ComfireConfig.load(settingsFile);
		Properties p = ComfireConfig.properties;
		FileInputStream in = new FileInputStream(new File(new File(settingsFile).getAbsoluteFile().getParentFile(), "sites.properties"));
		try {
			sites.load(in);
		} finally {
			in.close();
		}
		String[] dirs = { "SETTINGSSTOREPATH", "DICTIONARYPATH", "UPLOADDIR", "DOCUMENTSDIR" };
		for (int i = 0; i < dirs.length; i++)
			new File(p.getProperty(dirs[i])).mkdirs();

		InMemoryDirectoryServerConfig dc = new InMemoryDirectoryServerConfig(p.getProperty("LDAP_BASE", "dc=example,dc=com"));
		dc.setSchema(null);
		dc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), Integer.parseInt(p.getProperty("LDAP_PORT")), null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(dc);
		ds.importFromLDIF(true, p.getProperty("LDAP_LDIF"));
		ds.startListening();

		con = DriverManager.getConnection(p.getProperty("JDBC_URL"), p.getProperty("JDBC_USER"), p.getProperty("JDBC_PASSWORD"));
		Class.forName("com.calralia.webmail.UserLogout");
		com.calralia.webmail.InitWorker.init();

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(p.getProperty("HTTP_PORT"))), 0);
		http.createContext("/webmail", ComfireServer::handleSafely);
		http.createContext("/servlet/webdav.documents/", ComfireServer::handleSafely);
		// several threads: the document export PUTs back to this server while its page runs
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		started = true;
		ComfireLogger.log("ComfireServer: listening on http://127.0.0.1:" + p.getProperty("HTTP_PORT") + "/webmail, LDAP on 127.0.0.1:" + p.getProperty("LDAP_PORT"), 5);
	}

	private static void handleSafely(HttpExchange ex) {
		try {
			if (ex.getRequestURI().getPath().startsWith("/servlet/webdav.documents/"))
				handleDocument(ex);
			else
				synchronized (lock) {
					handleWebmail(ex);
				}
		} catch (Throwable t) {
			ComfireLogger.log("ComfireServer: " + ex.getRequestURI() + ": " + t, 1);
			t.printStackTrace();
			try {
				send(ex, 500, ("500 " + t).getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) { }
		} finally {
			ex.close();
		}
	}

	/** PUT /servlet/webdav.documents/&lt;folder&gt;/&lt;file&gt;: stores the body in an existing folder. */
	private static void handleDocument(HttpExchange ex) throws Exception {
		String[] seg = ex.getRequestURI().getRawPath().substring("/servlet/webdav.documents/".length()).split("/");
		File f = new File(ComfireConfig.properties.getProperty("DOCUMENTSDIR"));
		for (int i = 0; i < seg.length; i++)
			f = new File(f, URLDecoder.decode(seg[i], "UTF-8"));
		if (!f.getParentFile().isDirectory()) {
			send(ex, 404, new byte[0]);
			return;
		}
		FileOutputStream fo = new FileOutputStream(f);
		try {
			ex.getRequestBody().transferTo(fo);
		} finally {
			fo.close();
		}
		send(ex, 201, new byte[0]);
	}

	/** /webmail: session, parameters, then the tags of the page SITE. */
	private static void handleWebmail(HttpExchange ex) throws Exception {
		Map params = new LinkedHashMap();
		parse(ex.getRequestURI().getRawQuery(), params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		File upload = null;
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.ISO_8859_1), params);
		} else if (body.length > 0) {
			upload = File.createTempFile("upload", ".tmp", new File(ComfireConfig.getUploadDir()));
			FileOutputStream fo = new FileOutputStream(upload);
			try {
				fo.write(body);
			} finally {
				fo.close();
			}
		}

		String sid;
		Session s;
		boolean login = params.containsKey("login") && params.containsKey("password");
		if (login) {
			byte[] b = new byte[18];
			random.nextBytes(b);
			sid = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
			s = new Session();
			s.login = (String)params.get("login");
			s.password = (String)params.get("password");
			s.global.put("NAS_USER", s.login);
			s.global.put("canChangeMail", "true");
			sessions.put(sid, s);
		} else {
			sid = (String)params.get("sid");
			s = sid == null ? null : (Session)sessions.get(sid);
			if (s == null) {
				send(ex, 403, "403 no session".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}

		Hashtable user = new Hashtable();
		for (Object o : params.entrySet()) {
			Map.Entry e = (Map.Entry)o;
			String name = (String)e.getKey();
			String value = (String)e.getValue();
			if (name.startsWith("SPO_")) {
				if (value.trim().length() == 0)
					s.global.remove(name.substring(4));
				else
					s.global.put(name.substring(4), value);
			} else {
				user.put(name, value);
			}
		}
		String agent = ex.getRequestHeaders().getFirst("User-Agent");
		user.put("client_info", agent == null ? "" : agent);
		user.put("request_scheme", "http");
		if (upload != null) {
			user.put("NAS_FILE_UPLOAD_NAME", upload.getPath());
			if (!user.containsKey("NAS_FILE_MIME_TYPE") && type != null)
				user.put("NAS_FILE_MIME_TYPE", type);
		}

		String site = (String)params.get("SITE");
		if ("logout".equals(site)) {
			UserLogout.getUserLogout().logout(s.global);
			sessions.remove(sid);
			send(ex, 200, new byte[0]);
			return;
		}
		if (site == null) {
			send(ex, 200, login ? ("sid=" + sid + "\n").getBytes(StandardCharsets.UTF_8) : new byte[0]);
			return;
		}

		String tags = sites.getProperty(site);
		String[] tag = tags == null ? new String[] { site.toUpperCase() } : tags.split(",");
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		String newSite = null;
		for (int i = 0; i < tag.length; i++) {
			int bar = tag[i].indexOf('|');
			nasObject no = new nasObject(sid, "/webmail", s.login, s.password, s.global, con);
			no.name = bar < 0 ? tag[i] : tag[i].substring(0, bar);
			// the tag's text with its argument after "|", as the module reads it
			no.value = bar < 0 ? null : tag[i];
			no.user = user;
			no.out = new ByteArrayOutputStream();
			no.site = site;
			com.calralia.webmail.InitWorker.work(no);
			((ByteArrayOutputStream)no.out).writeTo(page);
			if (no.value != null)
				page.write(no.value.getBytes(StandardCharsets.UTF_8));
			if (!site.equals(no.site))
				newSite = no.site;
		}

		byte[] out = page.toByteArray();
		int start = 0;
		if (startsWith(out, "Expires:")) {
			// CGI-like: header lines up to the first blank line, then the body
			String last = null;
			while (start < out.length) {
				int eol = start;
				while (eol < out.length && out[eol] != '\n')
					eol++;
				String line = new String(out, start, eol - start, StandardCharsets.ISO_8859_1);
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				start = Math.min(eol + 1, out.length);
				if (line.length() == 0)
					break;
				if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
					String v = ex.getResponseHeaders().getFirst(last) + " " + line.trim();
					ex.getResponseHeaders().set(last, v);
				} else if (line.indexOf(':') > 0) {
					last = line.substring(0, line.indexOf(':')).trim();
					ex.getResponseHeaders().set(last, line.substring(line.indexOf(':') + 1).trim());
				}
			}
		} else {
			if (newSite != null)
				page.write(("\nsite: " + newSite + "\n").getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < SHOWN.length; i++) {
				Object v = s.global.remove(SHOWN[i]);
				if (v != null)
					page.write(("\n" + SHOWN[i] + ": " + v + "\n").getBytes(StandardCharsets.UTF_8));
			}
			out = page.toByteArray();
		}
		byte[] rest = new byte[out.length - start];
		System.arraycopy(out, start, rest, 0, rest.length);
		send(ex, 200, rest);
	}

	private static boolean startsWith(byte[] b, String prefix) {
		return new String(b, 0, Math.min(b.length, prefix.length()), StandardCharsets.ISO_8859_1).equals(prefix);
	}

	/** Adds the URL-encoded (UTF-8) name=value pairs of q to params. */
	private static void parse(String q, Map params) throws Exception {
		if (q == null || q.length() == 0)
			return;
		String[] pairs = q.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0)
				continue;
			int eq = pairs[i].indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
			params.put(name, value);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws Exception {
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}
}
