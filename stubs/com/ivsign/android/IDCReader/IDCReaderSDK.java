/*
 * Stand-in for the vendor's licensed photo decoder. It cannot check a licence, so it refuses
 * every one: no photo is decoded and no file is written.
 */
package com.ivsign.android.IDCReader;

import java.io.File;

public class IDCReaderSDK {

	/**
	 * 0 when the folder that fileUrl names a file in exists, else -1.
	 */
	public static int wltInit(String fileUrl) {
		return new File(fileUrl).getAbsoluteFile().getParentFile().isDirectory() ? 0 : -1;
	}

	/**
	 * Refuses every licence: returns -2 and writes no photo.
	 */
	public static int wltGetBMP(byte[] wlt, byte[] lic) {
		return -2;
	}
}
