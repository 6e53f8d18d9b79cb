/*
 * Outcome of loading a gray control file; the message names the file on failure and is null on
 * success.
 */
package kd.bos.license.api;

public class LicenseConfigParseResult {

	private final boolean success;
	private final String msg;

	public LicenseConfigParseResult(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public boolean getSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

}
