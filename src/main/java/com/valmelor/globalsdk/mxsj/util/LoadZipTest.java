/*
 * Declares a load method whose body is empty, so calling it does nothing.
 */
package com.valmelor.globalsdk.mxsj.util;

public class LoadZipTest {
	public static void load(){

	}
}
