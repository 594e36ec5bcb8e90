/*
 * Stand-in for the map vendor SDK's exception (the SDK is not served).
 */
package com.amap.mapapi.core;

public class AMapException extends Exception {

	private static final long serialVersionUID = 1L;

	public AMapException(String errorMessage) {
		super(errorMessage);
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
