package com.allevan.graava.utils;

/**
 * Common constants that need to be shared among different Activities.
 */
public class Constants {

	/**
	 * URL for the terms of service - accessible globally.
	 */
	public static final String TERMS_OF_SERVICE_URL = "http://vendor.example/terms.html";

}
