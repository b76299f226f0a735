/*
 * Static, stateless string helpers for an Android app. They check strings and EditText fields for
 * blankness, fill numbered placeholders, join and split lists, and trim or pad decimal text. They
 * also parse numbers and colours, resolve a host, convert dp to pixels, collect text between $
 * signs and turn byte arrays into strings one byte per character. Blank handling funnels through
 * isEmpty/isNotEmpty, where null and whitespace-only text count as empty. getContent recursively
 * fills the list that getSeparatorBy$ creates.
 */
package com.rensanex.www.systemservera.util.utils;

import android.content.res.Resources;
import android.text.Editable;
import android.util.TypedValue;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * <p>Description:[字符串工具类</p>
 */
public class StringUtil {

	/**
	 * [检查一个字符串是否不是空</br>
	 * 1. 检查字符串不为null</br>
	 * 2. 检查第一个字符串不是 "空"</br>
	 * 3. 检查去空格后的字符串不是 "空"</br>
	 * ]
	 * @param value
	 * @return
	 */
	public static boolean isNotEmpty(String value) {
		return !(value == null || "".equals(value.trim()));
	}
	
	/**
	 * [检查一个字符串是否是空</br>
	 * 1. 检查字符串为null</br>
	 * 2. 检查第一个字符串是 "空"</br>
	 * 3. 检查去空格后的字符串是 "空"</br>
	 * ]
	 * @param value
	 * @return
	 */
	public static boolean isEmpty(String value) {
		return (value == null || "".equals(value.trim()));
	}

	/**
	 * [检查一个EditText是否不是空</br>
	 * 1. 检查EditText控件不为null</br>
	 * 2. 检查EditText控件中的文字不为null</br>
	 * 3. 检查EditText控件中的文字不是空</br>
	 * ]
	 * @param p_EditText
	 * @return
	 */
	public static boolean isNotEmpty(EditText p_EditText) {
		if (p_EditText == null)		// 1. 检查EditText控件不为null
			return false;
		Editable textObj = p_EditText.getText();
		if (textObj == null)		// 2. 检查EditText控件中的文字不为null
			return false;
		String textValue = textObj.toString();
		return isNotEmpty(textValue);	// 3. 检查EditText控件中的文字不是空
	}

	/**
	 * [检查一个EditText是否是空</br>
	 * 1. 检查EditText控件为null</br>
	 * 2. 检查EditText控件中的文字为null</br>
	 * 3. 检查EditText控件中的文字是空</br>
	 * ]
	 * @param p_EditText
	 * @return
	 */
	public static boolean isEmpty(EditText p_EditText) {
		if (p_EditText == null)		// 1. 检查EditText控件为null
			return true;
		Editable textObj = p_EditText.getText();
		if (textObj == null)		// 2. 检查EditText控件中的文字为null
			return true;
		String textValue = textObj.toString();
		return isEmpty(textValue);	// 3. 检查EditText控件中的文字是空
	}
	
	public static String format(String src, Object... objects) {
		int k = 0;
		for (Object obj : objects) {
			// Each argument's toString replaces every "{k}" for its index k, so format("{0}-{0}",
			// 5) gives "5-5"; surplus placeholders are left in the text.
			src = src.replace("{" + k + "}", obj.toString());
			k++;
		}
		return src;
	}
	/**
	 * [转换字符串1</br>
	 * 必须是传递进来的字符串的前一个不能为null，否则添加组合后一个字符串也是"null";
	 * id,可能为null
	 * 和函数format结合使用
	 * f.format("select * ","Prodcid"s+StringUtil.format1(ecode)"+ StringUtil.format1(startClass)""s);</br>
	 * id为null 则为"select * from Prodcid" 这样还少了一个id
	 * id不为null 则为"select * from Prodcid,id"
	 * ]
	 * @param value
	 * @return
	 */
	public static String format1(String value) {
		String result = "";
		if ((value != null) && (!"".equals(value.trim()))) {
			result = "," + value;
		}
		return result;
	}
	

	/**
	 * [转换字符串2</br>
	 * ]
	 * @param value
	 * @return
	 */
	public static String format2(String value) {
		String result = "";
		if ((value == null) || ("".equals(value.trim()))) {
			result = "";
		} else {
			result = value;
		}
		return result;
	}
	
	public static String formatStringList(List<String> pStrings, String format) {
		if (pStrings.isEmpty()) {
			return null;
		}
		int _Size = pStrings.size();
		StringBuffer _Buffer = new StringBuffer();
		for (int i = 0; i < _Size; i++) {
			_Buffer.append(format + pStrings.get(i));
		}
		// Every element is preceded by the separator and the leading one is removed by skipping
		// format.length() characters, so ["x"] with "; " returns "x".
		return _Buffer.substring(format.length()).toString();
	}
	
	public static String formatStringArray(String[] pStrings, String format) {
		if (pStrings.length == 0) {
			return null;
		}
		int _Size = pStrings.length;
		StringBuffer _Buffer = new StringBuffer();
		for (int i = 0; i < _Size; i++) {
			_Buffer.append(format + pStrings[i]);
		}
		return _Buffer.substring(format.length()).toString();
	}

	public static List<String> formatString2List(String pString, String format) {
		// The separator is a regex: "1.2.3" split on "." gives an empty list, while "\\." gives
		// [1, 2, 3].
		String[] _Strings = pString.split(format);
		List<String> _List = new ArrayList<String>(_Strings.length);
		for (int i = 0; i < _Strings.length; i++) {
			_List.add(_Strings[i]);
		}
		return _List;
	}
	
	public static String getSqlString(String value) {
		if (isEmpty(value)) {
			return " 1=1 ";
		} else {
			return value;
		}
	}

	/**
	 * 将字符串转为为16进制的int类型
	 * 例如：值#FF0000 将替换#之后 放在AARRGGBB 中
	 */
	public static int stringToHexInt(String colorStr) {
		int color;
		//8位颜色
		if(colorStr.length() == 9) {
			// "#FF00FF00" is 9 characters, so substring(3) leaves "00FF00" = 65280. Any other
			// length only has '#' characters removed before parsing.
			String temp = colorStr.substring(3);
			color = Integer.parseInt(temp, 16);
		}else {
			String temp = colorStr.replace("#", "");
			color = Integer.parseInt(temp, 16);
		}
		return color;
	}
	
	/**
	 * 去掉字符串中 .0000  例如：把 1.0000 转换成 1 
	 * @param   pValue  三种情况 1. null     2.为空    3.不为空
	 * @return
	 */
	public static String subZeroAndDot(String pValue) {
		if (isNotEmpty(pValue)) {
			if (pValue.indexOf(".") > 0) {     //  1. 或 0.
				// For "2.50" the zero run at the end is removed, giving "2.5". For "2.0" the zero
				// goes and then the final dot, giving "2".
				pValue = pValue.replaceAll("0+?$", "");//去掉多余的0
				pValue = pValue.replaceAll("[.]$", "");//如最后一位是.则去掉
			}
		}
		return pValue;
	}
	
	/**
	 * 去掉字符串中 .0000 例如：1.000000 转换为 1.000
	 * @param pValue       数字
	 * @param len          小数点后留几位
	 */
	public static String subString(String pValue, int len) {
		if (isNotEmpty(pValue)) {
			if (pValue.indexOf(".") > 0) {
				int start = pValue.indexOf(".");
				String dex = pValue.substring(0, start);// 小数点前的值
				// The integer part is kept whole and the fraction is cut to at most len digits, so
				// "12.3456" with len 1 gives "12.3".
				pValue = pValue.substring(start + 1);   // 小数点后的值
				if (pValue.length() > len) {
					pValue = pValue.substring(0, len);
				}
				pValue = dex + "." +  pValue;
			}
		}
		return pValue;
	}
	
	/**
	 * 小数点后截取或补零到 len 位，无小数点时补 .000000
	 * @param pValue       数字
	 * @param len          小数点后留几位
	 */
	public static String subString2(String pValue, int len) {
		if (isNotEmpty(pValue)) {
			if (pValue.indexOf(".") != -1) {
				int start = pValue.indexOf(".");
				String dex = pValue.substring(0, start);// 小数点前的值
				pValue = pValue.substring(start + 1);   // 小数点后的值
				int vLen = pValue.length();
				if (vLen > len) {
					pValue = pValue.substring(0, len);
				} else {
					for(int i = 0; i < len - vLen; i++){
						pValue = pValue + "0";
					}
				}
				pValue = dex + "." +  pValue;
			} else {
				// Input without a dot always gains exactly six zeros, independent of len.
				pValue = pValue + ".000000";
			}
		}
		return pValue;
	}

	public static String getIPAddress(String host) {
		String IPAddress="";    
		InetAddress ReturnStr1 = null;    
		try {    
			ReturnStr1 = java.net.InetAddress.getByName(host);    
			IPAddress = ReturnStr1.getHostAddress();
		} catch (UnknownHostException e) {    
			e.printStackTrace();
		}
		return IPAddress;
	}
	
	public static Float formatFloat(String value) {
		if (isNotEmpty(value)) {
			return Float.valueOf(value);
		}
		return 0f;
	}
	
	/**
	 * 转为保留两位小数的百分比
	 * @param value 
	 * @return 
	 */
	public static String formatDot(float value) {
		// 0.5f formats as "50.00%", and values with a zero integer part lose the leading 0, so
		// 0.0725f gives "7.25%" but 0.001f gives ".10%".
		DecimalFormat df = new DecimalFormat(".00%");
		return df.format(value);
	}
	
	
	/**
	 * 生成随机 UUID 字符串
	 */
	public final static String GenerateGUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	public static boolean checkNumber(String string){
	    // "12." and "-0" match, "007" and ".5" do not.
	    String regEx="^(-?[1-9]\\d*\\.?\\d*)|(-?0\\.\\d*[1-9])|(-?[0])|(-?[0]\\.\\d*)$";
	    return string.matches(regEx);
	}

	public static int dpToPx(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * 是否是整数 12 -34 0
	 * @param value
	 * @return
     */
	public static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		}catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * 是否是小数 1.0 -2.2
	 * @param value
	 * @return
	 */
	public static boolean isDouble(String value) {
		try {
			// Double.parseDouble ignores surrounding spaces, and any string it accepts passes only
			// if it contains a dot.
			Double.parseDouble(value);
			if(value.contains("."))
				return true;
			return false;
		}catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * 整形 小数型都算 数字类型？
	 * @param value
	 * @return
     */
	public static boolean isNumber(String value) {
		if( isInteger(value) || isDouble(value))
			return true;
		return false;
	}

	/**
	 * 获取美元标志 $ 之间的内容
	 * @param content  提取内容
	 * @return
	 */
	public static List<String> getSeparatorBy$(String content){
		List<String> expression = new ArrayList<>();
		if(isEmpty(content))
			return expression;
		return getContent(content,expression);
	}

	/**
	 * 递归获取符合的 美元之间的内容
	 * @param content
	 * @param expression
	 * @return
	 */
	private static List<String> getContent(String content, List<String> expression) {
		// For "$a$$b$": the first pair gives "a", the remainder "$b$" gives "b", and the result is
		// [a, b]. Depth grows by one per pair.
		int startIndex = content.indexOf("$");
		if(startIndex != -1 ) {
			String result1,result2;
			startIndex = startIndex + 1;
			String content2 = content.substring(startIndex);
			int endIndex = content2.indexOf("$");
			if (endIndex == -1)
				return expression;
			result1 = content.substring(startIndex,startIndex+endIndex);
			result2 = content.substring(startIndex+endIndex+1);
			expression.add(result1);
			if(result2.indexOf("$")!=-1){
				getContent(result2,expression);
			}
		}else {
			return expression;
		}
		return expression;
	}

	/**
	 * 将 字节型 byte数组 长度为 len 转为字符串
	 * @param buff  byte数组
	 * @param len 长度
	 * @return
	 */
	public static String asciiByteToString(byte[] buff,int len) {
		// Each byte is cast straight to char, so bytes 0 to 127 map to the same ASCII character.
		// Negative bytes are sign-extended, so byte -1 becomes U+FFFF. Zero bytes are kept, and
		// len must not exceed buff.length.
		StringBuffer tStringBuf = new StringBuffer();
		char[] tChars = new char[len];
		for (int i = 0; i < len; i++) {
			tChars[i] = (char) buff[i];
		}
		tStringBuf.append(tChars);
		return tStringBuf.toString();
	}


	/**
	 * 将 字节型 byte数组 从offset 开始 长度为 len 转为字符串，遇到 0 结束
	 * @param buff 数据
	 * @param offset 字节索引开头
	 * @param len 长度
	 * @return
	 */
	public static String asciiByteToString(byte[] buff,int offset,int len) {
		StringBuffer tStringBuf = new StringBuffer();
		for (int i = 0; i < len; i++) {
			// Copying stops at the first zero byte, so {72, 105, 0, 33} with offset 0 and len 4
			// gives "Hi". offset + len must stay within the array unless a zero comes first.
			if(buff[i+offset] == 0x00)
				break;
			char tChar = (char)buff[i+offset];
			tStringBuf.append(tChar);
		}
		return tStringBuf.toString();
	}

}
