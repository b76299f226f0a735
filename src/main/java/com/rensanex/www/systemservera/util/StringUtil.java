/*
 * Static, stateless string helpers for an Android app. They read a text file into one string,
 * check strings and EditText fields for blankness, fill numbered placeholders, and join or split
 * lists. They also trim or pad decimal text, parse numbers and colours, resolve a host name,
 * convert dp to pixels and collect text found between pairs of $ signs. Several helpers rely on
 * isEmpty/isNotEmpty, which treat null and whitespace-only text alike. getSeparatorBy$ hands its
 * work to the recursive getContent, which fills a single list passed down through every call.
 */
package com.rensanex.www.systemservera.util;

import android.content.res.Resources;
import android.text.Editable;
import android.util.TypedValue;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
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
	 * 将文件内容 读成 String 字符串
	 * @param PathFile 文本文件
	 * @return
	 */
	public static String readFileToString(File PathFile) {
		// Lines are read with the platform default charset and appended without their line breaks,
		// so "a\nb" comes back as "ab". A missing file gives "", while a read failure gives null,
		// so callers can tell the two apart.
		StringBuilder _String = new StringBuilder();
		if (PathFile.exists()) {
			FileInputStream EnterPut = null;
			BufferedReader bufferedReader = null;
			try {
				EnterPut = new FileInputStream(PathFile);
				bufferedReader = new BufferedReader(new InputStreamReader(EnterPut));
				String lineTxt = null;
				while ((lineTxt = bufferedReader.readLine()) != null) {               
					_String.append(lineTxt);
				}
				bufferedReader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// The finally block also closes the reader on the exception paths. Closing the
				// BufferedReader closes the FileInputStream it wraps, and a second close after the
				// one inside try has no effect.
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return _String.toString();
	}
	
	/**
	 * Same result rules as readFileToString: joined lines with no separators, "" for a missing
	 * file and null on an I/O error. Here try-with-resources closes both streams, in reverse
	 * order, before either return.
	 */
	public static String readFromFile(String pathFileName) {
        StringBuilder sb = new StringBuilder();
        // 获取文件
        File file = new File(pathFileName);

        // 判断文件是否存在,存在则获取文件的全部内容
        if (file.exists()) {
            try (FileInputStream es = new FileInputStream(file);
                //读取文件
                BufferedReader fr = new BufferedReader(new InputStreamReader(es))) {
                //获取文本信息
                String str;
                while ((str = fr.readLine()) != null) {
                    sb.append(str);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        //返回获取的文件内容
        return sb.toString();
    }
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
		// trim strips leading and trailing characters up to U+0020, so " \t " counts as empty and
		// fails this check.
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
	
	/**
	 * Placeholders are numbered by argument position, so format("a{0}b{1}", "x", 2) gives "axb2".
	 * Every occurrence of a placeholder is replaced. Replacements run in order, so text inserted
	 * for {0} that contains "{1}" is replaced by the next argument. A null argument throws
	 * NullPointerException from toString.
	 */
	public static String format(String src, Object... objects) {
		int k = 0;
		for (Object obj : objects) {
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
		// Blank or null input gives "". Anything else gives the untrimmed value with a leading
		// comma, so "id" becomes ",id" and optional items can be appended without stray commas.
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
		// Null and whitespace-only input map to "", and any other value is returned as is,
		// surrounding spaces included.
		if ((value == null) || ("".equals(value.trim()))) {
			result = "";
		} else {
			result = value;
		}
		return result;
	}
	
	public static String formatStringList(List<String> pStrings, String format) {
		// An empty list gives null rather than "". Each element is appended after a separator and
		// the first separator is then cut off, so ["a","b"] with "," builds ",a,b" and returns
		// "a,b". Null elements appear as "null".
		if (pStrings.isEmpty()) {
			return null;
		}
		int _Size = pStrings.size();
		StringBuffer _Buffer = new StringBuffer();
		for (int i = 0; i < _Size; i++) {
			_Buffer.append(format + pStrings.get(i));
		}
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
		// split treats format as a regular expression, so "." or "|" must be escaped, and trailing
		// empty pieces are dropped. "a,b,," with "," yields [a, b], while "" yields one empty
		// element.
		String[] _Strings = pString.split(format);
		List<String> _List = new ArrayList<String>(_Strings.length);
		for (int i = 0; i < _Strings.length; i++) {
			_List.add(_Strings[i]);
		}
		return _List;
	}
	
	public static String getSqlString(String value) {
		// A blank condition becomes " 1=1 ", which is always true, so the result can follow WHERE
		// or AND without changing the query.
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
		// For 9-character input, substring(3) keeps only the last six characters, so "#80FF0000"
		// becomes "FF0000" = 16711680. Other input just loses every '#', so "#FF0000" gives the
		// same value. Hex text above 7FFFFFFF throws NumberFormatException.
		if(colorStr.length() == 9) {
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
			// Only values with the dot after the first character are touched, so "100" keeps its
			// zeros. The first replaceAll strips the trailing zero run and the second a final dot,
			// so "1.5000" becomes "1.5" and "1.0000" becomes "1." and then "1".
			if (pValue.indexOf(".") > 0) {     //  1. 或 0.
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
			// Digits after the dot are cut, not rounded: "3.14159" with len 2 gives "3.14", and
			// len 0 gives "3.". Shorter fractions stay as they are, and a leading dot such as ".5"
			// skips this branch.
			if (pValue.indexOf(".") > 0) {
				int start = pValue.indexOf(".");
				String dex = pValue.substring(0, start);// 小数点前的值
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
			// This also handles a leading dot and pads short fractions with zeros, so "1.5" with
			// len 3 gives "1.500" and ".5" with len 2 gives ".50".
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
				// With no dot, six zeros are appended whatever len is, so "7" with len 2 gives
				// "7.000000".
				pValue = pValue + ".000000";
			}
		}
		return pValue;
	}

	public static String getIPAddress(String host) {
		String IPAddress="";    
		InetAddress ReturnStr1 = null;    
		try {    
			// A literal address is returned as given and a name is looked up. An unresolvable host
			// leaves the result as "".
			ReturnStr1 = java.net.InetAddress.getByName(host);    
			IPAddress = ReturnStr1.getHostAddress();
		} catch (UnknownHostException e) {    
			e.printStackTrace();
		}
		return IPAddress;
	}
	
	public static Float formatFloat(String value) {
		// Blank input yields 0. Other text that Float.valueOf cannot parse throws
		// NumberFormatException.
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
		// The % suffix multiplies by 100 and the pattern requires no integer digit, so 0.1234f
		// gives "12.34%" and 0.005f gives ".50%".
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
	    // matches() needs the whole string to fit one alternative: a nonzero-led number with an
	    // optional fraction ("12", "-3.5", "12."), a zero-led fraction ("0.05", "0.00"), or "0" or
	    // "-0". It rejects "01", "+1", "1e5" and "", and null throws NullPointerException.
	    String regEx="^(-?[1-9]\\d*\\.?\\d*)|(-?0\\.\\d*[1-9])|(-?[0])|(-?[0]\\.\\d*)$";
	    return string.matches(regEx);
	}

	public static int dpToPx(Resources res, int dp) {
		// The float result is truncated, so 3dp at density 2.75 gives 8.25 and becomes 8.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	/**
	 * 是否是整数 12 -34 0
	 * @param value
	 * @return
     */
	public static boolean isInteger(String value) {
		try {
			// parseInt accepts a leading + or - but rejects spaces and out-of-range values, so
			// "3000000000" gives false. Null also ends in false.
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
			// parseDouble also accepts "1e5", "NaN" and padded text, so the dot test decides:
			// "1.0" and " 2.5 " pass, while "5" and "1e5" fail. Null throws an uncaught
			// NullPointerException.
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
		// Each call takes the first pair of $ signs, adds the text between them to the shared list
		// and recurses on the rest. "a$x$b$y$c" yields [x, y], "$$" yields [""] and an unmatched
		// final $ is ignored. The recursive return value is unused because the list is filled in
		// place.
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
}
