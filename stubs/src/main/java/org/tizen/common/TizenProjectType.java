/*
 * Stand-in for the Tizen SDK's kinds of project: a native project has a tizen-manifest.xml, an
 * input method one an ime-application in it, a web project a config.xml.
 */
package org.tizen.common;

public enum TizenProjectType {
	NATIVE, NATIVE_IME, WEB;

	public boolean isNativeProject() {
		return this != WEB;
	}

	public boolean isImeProject() {
		return this == NATIVE_IME;
	}

	public boolean isWebProject() {
		return this == WEB;
	}
}
