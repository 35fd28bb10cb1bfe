/*
 * Drives a MILAVIA card reader over JNI and turns its raw buffers into card fields. read() asks
 * ReadNewAppMsg for a status and, on 0x26 or 0x41, runs find, select and ReadBaseFPMsg, which fill
 * TextMsg, PicMsg and FpMsg. getResult slices fields out of TextMsg or hex-encodes FpMsg, and
 * getBMP passes PicMsg to IDCReaderSDK, so both give nothing until a read has filled those
 * buffers. The public methods are synchronized on the instance, so they never interleave on the
 * shared Pkg buffers.
 */
package com.GARRAZO;

import com.MILAVIA.MILAVIA;
import com.ivsign.android.IDCReader.IDCReaderSDK;

import java.io.UnsupportedEncodingException;

public class IDCardReader {

	/**
	 * 姓名 1
	 */
	public final static int MSG_NAME = 1;
	/**
	 * 性别 2
	 */
	public final static int MSG_SEX = 2;
	/**
	 * 民族 3
	 */
	public final static int MSG_NATION = 3;
	/**
	 * 出生日期 4
	 */
	public final static int MSG_BIRTH = 4;
	/**
	 * 地址 5
	 */
	public final static int MSG_ADDR = 5;
	/**
	 * 身份证号 6
	 */
	public final static int MSG_ID_NUM = 6;
	/**
	 * 指纹 7
	 */
	public final static int MSG_FP = 7;
	/**
	 * 签发机关 8
	 */
	public final static int MSG_DEPARTMENT = 8;
	/**
	 * 起始日期 9
	 */
	public final static int MSG_START_DATE = 9;
	/**
	 * 截止日期 10
	 */
	public final static int MSG_END_DATE = 10;

	/**
	 * Indexed by the card's two-digit nation code minus one, so code "01" maps to the first entry.
	 */
	static final String[] nation = new String[] { "汉", "蒙古", "回", "藏", "维吾尔",
			"苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克",
			"傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇",
			"克尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
			"阿昌", "普米", "塔吉克", "怒", "乌兹别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固",
			"京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺", "穿青衣", "其他",
			"外国血统中国籍人士" };

	/**
	 * Every Pkg below belongs to this one MILAVIA instance. The synchronized methods keep one
	 * thread at a time using them.
	 */
	private MILAVIA milaVia = new MILAVIA(1001);
	/**
	 * Scratch buffer handed to StartFindIDCard and SelectIDCard in read.
	 */
	private MILAVIA.Pkg APDU = milaVia.new Pkg();

	private MILAVIA.Pkg appMsg = milaVia.new Pkg();

	/**
	 * 文本数据
	 */
	private MILAVIA.Pkg TextMsg;

	/**
	 * 图片数据
	 */
	private MILAVIA.Pkg PicMsg = milaVia.new Pkg();

	/**
	 * 指纹数据
	 */
	private MILAVIA.Pkg FpMsg;
	
	public IDCardReader() {
		super();

		TextMsg = milaVia.new Pkg();
		FpMsg = milaVia.new Pkg();
	}

	/**
	 * 打开端口
	 */
	public synchronized boolean openPort() {
		// Only status 0x90 counts as success; any other status gives false.
		if (this.milaVia.Open() != 0x90) {
			return false;
		}

		return true;
	}

	public synchronized boolean closePort() {
		if (this.milaVia.Close() != 0x90) {
			return false;
		}

		return true;
	}

	/**
	 * Status 0x90 or 0x91 from ReadNewAppMsg is returned at once. Status 0x26 or 0x41 triggers
	 * find, select and read in that order, where StartFindIDCard must return 0x9F and the other
	 * two 0x90. All three passing gives 0x41, and the first failure gives 0x26 without running the
	 * later steps.
	 */
	public synchronized int read() {
		// 获取返回值
		int iR = milaVia.ReadNewAppMsg(appMsg);
		if (iR == 0x90 || iR == 0x91)
		{
			return iR;
		}

		// 其余状态下，0x26 或 0x41 时重新寻卡、选卡并读卡
		if (iR == 0x26 || iR == 0x41)
		{
			// 开始寻卡
			if (milaVia.StartFindIDCard(APDU) != 0x9F) {
				return 0x26;
			}

			// 选择证卡
			if (milaVia.SelectIDCard(APDU) != 0x90) {
				return 0x26;
			}

			// 开始读卡信息

			if (milaVia.ReadBaseFPMsg(TextMsg, PicMsg, FpMsg) != 0x90) {
				return 0x26;
			}
			
			return 0x41;
		}
		// Any other status passes through unchanged.
		return iR;
	}

	public synchronized String getResult(int msgId) {
		String result = "";
		try {
			if (this.TextMsg.data == null) {
				return "";
			}
			// 在文本数据前加上 UTF-16 字节序标记 (FF FE)
			byte[] txtMsg = new byte[this.TextMsg.data.length + 2];
			txtMsg[0] = -1;
			txtMsg[1] = -2;
			System.arraycopy(this.TextMsg.data, 0, txtMsg, 2,
					this.TextMsg.data.length);
			// With the FF FE mark in front, Java's "UTF-16" decoder reads the card text as
			// little-endian.
			String textFullMsg = new String(txtMsg, "UTF-16");

			// Offsets count characters after decoding, e.g. the ID number is characters 61 to 78,
			// 18 in all; NUL padding is stripped and spaces trimmed.
			switch (msgId) {
			case MSG_NAME:
				result = textFullMsg.substring(0, 15).replace("\0", "").trim();
				break;
			case MSG_SEX:
				String sex = textFullMsg.substring(15, 16).replace("\0", "").trim();
				// Any value other than "1", even an empty one, yields 女.
				if (sex.equals("1")) {
					result = "男";
				} else {
					result = "女";
				}
				break;
			case MSG_NATION:
				String nat = textFullMsg.substring(16, 18).replace("\0", "").trim();

				// The two characters must parse as digits, and the value must be 1 to 59 to index
				// nation; only UnsupportedEncodingException is caught below.
				int nati = Integer.parseInt(nat);
				result = nation[nati - 1];
				break;
			case MSG_BIRTH:
				result = textFullMsg.substring(18, 26).replace("\0", "")
						.trim();
				break;
			case MSG_ADDR:
				result = textFullMsg.substring(26, 61).replace("\0", "")
						.trim();
				break;
			case MSG_ID_NUM:
				result = textFullMsg.substring(61, 79).replace("\0", "")
						.trim();
				break;
			case MSG_FP:
				// The fingerprint does not depend on TextMsg, but this case is only reached when
				// TextMsg.data is non-null; with no fingerprint data the result stays empty.
				if (FpMsg.data != null) {
					char hexDigits[] = { // 用来将字节转换成 16 进制表示的字符
					'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
					'C', 'D', 'E', 'F' };
					char str[] = new char[FpMsg.data.length * 2];

		
					int k = 0;
					
		            for (byte byte0 : FpMsg.data) { // 从第一个字节开始，对每一个字节,以两个字符表示 
		            	// Maps the signed byte to 0..255, e.g. -1 becomes 255 and prints as "FF",
		            	// while 58 prints as "3A".
		            	int i = (byte0 < 0) ? byte0 + 256 : byte0;
		                str[k++] = hexDigits[i / 16];     //转换高四位，并转换成字符
		                str[k++] = hexDigits[i % 16];     //转换低四位，并转换成字符 
		            } 
		         
		            result = new String(str);  
					
				}
				break;
			case MSG_DEPARTMENT:
				result = textFullMsg.substring(79, 94).replace("\0", "")
						.trim();
				break;
			case MSG_START_DATE:
				result = textFullMsg.substring(94, 102).replace("\0", "").trim();
				break;
			case MSG_END_DATE:
				result = textFullMsg.substring(102, 110).replace("\0", "").trim();
				break;
			default:
				result = "";
				break;
			}

		} catch (UnsupportedEncodingException e) {

			return "";
		}
		return result;
	}

	// 照片解码许可数据
	private static final byte[] licData = new byte[] { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	/**
	 * Decodes the photo from the last card read. Returns 0 on success and -1 if no photo has been
	 * read or init or decoding fails.
	 */
	public synchronized int getBMP(String fileUrl) {
		// wltInit must return 0 before decoding is tried; PicMsg is checked only after it has run.
		int result = IDCReaderSDK.wltInit(fileUrl);
		if (result != 0 || this.PicMsg.data == null) {
			return -1;
		}
		// licData is a fixed class constant passed with every decode; only a return of 1 counts as
		// success.
		int Ret = IDCReaderSDK.wltGetBMP(this.PicMsg.data, licData);
		if (Ret != 1) {
			return -1;
		}
		return 0;
	}

}
