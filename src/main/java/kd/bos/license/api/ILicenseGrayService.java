/*
 * Contract of the gray license service: checks, expiry notices, loading the control file, and
 * label and number lookups over the loaded schemes.
 */
package kd.bos.license.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ILicenseGrayService {

	/**
	 * Null when no loaded scheme holds the entity or gray licensing is off; the tests expect a
	 * grant inside the window of the entity's first scheme, and a denial for no window, an ended
	 * window or one not yet begun.
	 */
	LicenseCheckResult checkGrayLicense(String entityNum);

	Map<String, String> getLicenseGrayConfig() throws Exception;

	Map<String, Map<String, String>> getAllGrayCloudInfo();

	Map<String, Map<String, String>> getGrayCloudInfoByIds(List<String> cloudIds);

	Map<String, Map<String, String>> getAllGrayAppInfo();

	Map<String, Map<String, String>> getGrayAppInfoByNumbers(List<String> appNumbers);

	Map<String, Map<String, Map<String, String>>> getAllGrayObjectInfo();

	Map<String, Map<String, Map<String, String>>> getGrayObjectInfoByAppNumbers(List<String> appNumbers);

	Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers);

	boolean isEnableGrayLicense();

	LicenseConfigParseResult parseLicenseGrayControlFile(String file);

	Set<String> getAllGrayAppNumbers();

	Set<String> getAllGrayAppNumbers(boolean ignoreBlack, boolean ignoreOnsale);

	Set<String> getGrayObjectNumbersByApp(String appNumber);

	Set<String> getGrayObjectNumbersByApp(String appNumber, boolean ignoreBlack, boolean ignoreOnsale);

}
