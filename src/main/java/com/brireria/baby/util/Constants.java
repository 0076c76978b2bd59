package com.brireria.baby.util;

/**
 * Intent extra names for the photo picking screens.
 */
public class Constants {

	/**
	 * Sender and receiver of an intent must use these same keys.
	 */
	public static final String SAPTYPE_KEY = "sap_type";
	public static final String SAPUPLOAD_KEY = "sap_upload";
	public static final String SAPCROP_KEY = "sap_crop";
	public static final String SAPCROP_WIDTH_KEY = "sap_crop_width";
	public static final String SAPCROP_HEIGHT_KEY = "sap_crop_height";
}
