// Stand-in for the platform's string helpers: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(String str) {
		return org.apache.commons.lang3.StringUtils.isBlank(str);
	}

	public static boolean isEmpty(String str) {
		return org.apache.commons.lang3.StringUtils.isEmpty(str);
	}

}
