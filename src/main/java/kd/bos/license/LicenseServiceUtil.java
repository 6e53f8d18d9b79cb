package kd.bos.license;

public class LicenseServiceUtil {

	// Gray licensing is on unless license.gray.enable is false.
	public static boolean isEnableGrayLicense() {
		return !"false".equalsIgnoreCase(System.getProperty("license.gray.enable"));
	}

	// Expiry notices stay on unless license.gray.notice.turnoff is true.
	public static boolean isEnableTurnOffGrayNotice() {
		return Boolean.getBoolean("license.gray.notice.turnoff");
	}

}
