/*
 * An empty class with no members.
 */
package com.valmelor.globalsdk.proguard.core;

public class SdkBase {
}
