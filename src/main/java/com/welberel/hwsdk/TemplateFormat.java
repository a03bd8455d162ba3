package com.welberel.hwsdk;

/**
 * This enumeration of accepted values is only intended for the uploading of templates into the device.
 * The existing templates, once downloaded from the device, will always be translated to the GISDK'2001 format 
 *
 */
public enum TemplateFormat {
	Unknown,
	/**
	 * NKSDK-FP5 template for 500 & 501 devices 
	 */
	NKFP5,
	/**
	 * GIS/DK template. Supported by 501E & 500/501CI devices and 'file templates' of 115 & 116 devices 
	 */
	GISDK,
	
}
