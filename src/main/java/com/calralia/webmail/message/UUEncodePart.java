package com.calralia.webmail.message;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * One uuencoded file found by UUEncodeMultiPart: its name from the "begin" line and its decoded
 * bytes.
 */
public class UUEncodePart {
	private String fileName;
	private byte[] data;

	UUEncodePart(String fileName, byte[] data){
		this.fileName = fileName;
		this.data = data;
	}

	/**
	 * Returns the name given on the "begin &lt;mode&gt; &lt;name&gt;" line, as written there
	 * (it may hold a path).
	 */
	public String getFileName(){
		return fileName;
	}

	/**
	 * Returns the decoded size in bytes.
	 */
	public int getFileSize(){
		return data.length;
	}

	/**
	 * Returns a new stream over the decoded bytes on each call.
	 */
	public InputStream getInputStream(){
		return new ByteArrayInputStream(data);
	}

	/**
	 * Returns the decoded bytes as text in the platform charset, for previews of text files.
	 */
	public StringBuffer getPart(){
		return new StringBuffer(new String(data));
	}
}
