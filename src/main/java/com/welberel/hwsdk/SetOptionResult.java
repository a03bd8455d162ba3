package com.welberel.hwsdk;

/**
 * The result of the SetOption method
 *
 */
public enum SetOptionResult {
	/**
	 * The value requested was set to the requested value
	 */
	ValueSet,
	/**
	 * The value requested should be set to default, but default value is not known
	 */
	ValueUseDefault,
	/**
	 * This platform does not support the indicated option
	 */
	OptionUnknown,
}
