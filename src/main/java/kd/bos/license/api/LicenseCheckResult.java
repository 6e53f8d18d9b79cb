/*
 * Answer of a gray license check: whether the entity is licensed, with a message that names the
 * scheme on denial.
 */
package kd.bos.license.api;

public class LicenseCheckResult {

	private boolean hasLicense;
	private String msg;

	public boolean getHasLicense() {
		return hasLicense;
	}

	public void setHasLicense(boolean hasLicense) {
		this.hasLicense = hasLicense;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
