package com.calralia.groupware.documents;

import com.calralia.server.ComfireConfig;
import com.calralia.tools.logging.Log;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Stand-in for the groupware server's document folders (the host is not part of this project).
 * The folders are the sub-directories of the host property DOCUMENTSDIR, where the host's
 * WebDAV stand-in stores documents; every user sees all of them. Each folder keeps the id it
 * was first given while the program runs; 0 is the top level.
 */
public class DirectoryFunctions {

	/** Folder path (relative to DOCUMENTSDIR) by id, and id by path. */
	private static final Hashtable paths = new Hashtable();
	private static final Hashtable ids = new Hashtable();
	private static long lastID = 0;

	public DirectoryFunctions(Connection con, String user, String[] groups, Log log) {
	}

	/**
	 * The folders directly inside the folder <code>parentId</code> (0: the top level).
	 *
	 * @param fields the groupware columns wanted; a Directory here always has name and id
	 * @throws Exception when there is no folder with that id
	 */
	public Collection listFolder(long parentId, HashSet fields) throws Exception {
		String parent = "";
		if (parentId != 0) {
			parent = (String)paths.get(Long.valueOf(parentId));
			if (parent == null) {
				throw new Exception("No folder with id " + parentId);
			}
		}
		ArrayList list = new ArrayList();
		File[] files = new File(ComfireConfig.properties.getProperty("DOCUMENTSDIR"), parent).listFiles();
		if (files == null) {
			return list;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				String path = parent + "/" + files[i].getName();
				list.add(new Directory(files[i].getName(), idOf(path)));
			}
		}
		return list;
	}

	private static synchronized long idOf(String path) {
		Long id = (Long)ids.get(path);
		if (id == null) {
			id = Long.valueOf(++lastID);
			ids.put(path, id);
			paths.put(id, path);
		}
		return id.longValue();
	}
}
