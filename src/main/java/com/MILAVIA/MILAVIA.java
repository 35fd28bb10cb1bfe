/*
 * Binds the native jnizysdtapi library, loaded once in the static initializer, to methods that
 * return int status codes and fill byte arrays in the Pkg holders passed to them. The constructor
 * stores its port number in iPort.
 */
package com.MILAVIA;

import java.io.File;

public class MILAVIA {

	private int iPort;
	
	public class Pkg
	{
		public byte[] data;
	}
	
	static {
		try {
			System.loadLibrary("jnizysdtapi");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native int Open();
	public native int Close();
	public native int StartFindIDCard(Pkg APDU);
	public native int SelectIDCard(Pkg APDU);
	public native int ReadBaseMsg(Pkg TextMsg, Pkg PicMsg);
	public native int ReadBaseFPMsg(Pkg TextMsg, Pkg PicMsg, Pkg FpMsg);
	public native int ReadNewAppMsg(Pkg Msg);
	public native int GetSAMID(Pkg SAMID);
	public native int GetSAMIDToStr(Pkg Msg);
	public native int ReadBaseMsgToFile(File TextFile,File PicFile);
	public native int ReadBaseFPMsgToFile(File TextFile,File PicFile, File FpFile);
	
	public MILAVIA(int iPort)
	{
		this.iPort = iPort;
	}
}
