package com.calralia.thread;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Hashtable;

/**
 * Stand-in for the groupware server's request object (the host is not part of this project).
 * The host builds one for every module tag of a page: user holds the request's parameters,
 * global the session, out the response, value the tag's text in and out.
 */
public class nasObject {

	public static String imgDir = "/images/";

	public Hashtable user = new Hashtable();
	public Hashtable global;
	public OutputStream out;
	public Connection con;
	public String value;
	public String site;
	public String name;

	private String id;
	private String url;
	private String login;
	private String password;

	/**
	 * @param id the session id
	 * @param url the module's URL, without parameters
	 * @param login the session user
	 * @param password the session user's password
	 * @param global the session map
	 * @param con the host's database connection
	 */
	public nasObject(String id, String url, String login, String password, Hashtable global, Connection con) {
		this.id = id;
		this.url = url;
		this.login = login;
		this.password = password;
		this.global = global;
		this.con = con;
	}

	/** The host's texts are not here: the key stands for its text. */
	public String getCode(String key) {
		return key;
	}

	/** The module's URL with the session id as its first parameter. */
	public String getUrl() {
		return url + "?sid=" + id;
	}

	public String getUser() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public String getLanguage() {
		return "EN";
	}

	public String getId() {
		return id;
	}

	/** The host keeps no groups here. */
	public String[] getMemberInGroups() {
		return new String[0];
	}
}
