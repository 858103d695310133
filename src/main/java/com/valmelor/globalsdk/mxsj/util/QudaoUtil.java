/*
 * Holds a public static name string and an integer code, both reassignable.
 */
package com.valmelor.globalsdk.mxsj.util;

public class QudaoUtil {

	public static String QU_DAO_NAME = "shoumeng";
	public static int qudao = 5502;

}
