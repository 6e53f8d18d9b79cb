/*
 * Runs the gray license service from the command line. It registers three gl menus and a gl entity
 * blacklist, then loads a file that does not exist, then loads the file named by the first
 * argument, and prints every query as "call -> result". A failed load keeps the schemes loaded
 * before, so the queries depend only on the second file.
 */
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.license.service.LicenseGrayServiceImpl;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

/**
 * Plays the platform's part: puts app menus and a run-mode blacklist into the stand-ins, loads the
 * gray control file named by the first argument and calls every job of the service once.
 */
public class GrayLicenseExample {

	public static void main(String[] args) throws Exception {
		// Menus and blacklist go in before any query, because the tests show the menu query and
		// the object-number queries filtering by them.
		AppMetadataCache.putAppMenus("gl", Arrays.asList(new AppMenuInfo("menu_voucher", "gl_voucher"),
				new AppMenuInfo("menu_report", "gl_report"), new AppMenuInfo("menu_home", "gl_home")));
		RunModeServiceHelper.putEntityNumBlacklist("gl", Arrays.asList("gl_voucher", "gl_report", "gl_balance"));
		LicenseGrayServiceImpl service = new LicenseGrayServiceImpl();
		// Prints success=false with a message naming the file, unless such a file exists in the
		// working directory.
		print("load missing file", toString(service.parseLicenseGrayControlFile("missing-gray-control.json")));
		// Needs one argument; with none, args[0] throws ArrayIndexOutOfBoundsException before any
		// query runs.
		print("load " + args[0], toString(service.parseLicenseGrayControlFile(args[0])));
		// Null means no loaded scheme holds the entity or gray licensing is off, hence the null
		// branch below.
		LicenseCheckResult check = service.checkGrayLicense("gl_voucher");
		print("checkGrayLicense(gl_voucher)",
				check == null ? null : "hasLicense=" + check.getHasLicense() + ", msg=" + check.getMsg());
		// The short form takes only the entity; the long form also passes app and cloud, and a
		// scheme may match by any of the three.
		print("notice(1, gl_voucher)", toString(service.getExpiringGrayFeatureNotice(1L, "gl_voucher")));
		print("notice(1, ar_invoice, ar, SCM)",
				toString(service.getExpiringGrayFeatureNotice(1L, "ar_invoice", "ar", "SCM")));
		print("getLicenseGrayConfig", service.getLicenseGrayConfig());
		List<String> clouds = Arrays.asList("FI", "HR");
		List<String> apps = Arrays.asList("gl", "ar", "hr");
		print("getAllGrayCloudInfo", service.getAllGrayCloudInfo());
		print("getGrayCloudInfoByIds" + clouds, service.getGrayCloudInfoByIds(clouds));
		print("getAllGrayAppInfo", service.getAllGrayAppInfo());
		print("getGrayAppInfoByNumbers" + apps, service.getGrayAppInfoByNumbers(apps));
		print("getAllGrayObjectInfo", service.getAllGrayObjectInfo());
		print("getGrayObjectInfoByAppNumbers[ar]", service.getGrayObjectInfoByAppNumbers(Arrays.asList("ar")));
		print("getGrayMenuIdByPublishAppNumbers" + apps, service.getGrayMenuIdByPublishAppNumbers(apps));
		print("isEnableGrayLicense", service.isEnableGrayLicense());
		print("getAllGrayAppNumbers", service.getAllGrayAppNumbers());
		print("getAllGrayAppNumbers(false, false)", service.getAllGrayAppNumbers(false, false));
		print("getGrayObjectNumbersByApp(gl)", service.getGrayObjectNumbersByApp("gl"));
		print("getGrayObjectNumbersByApp(gl, false, false)", service.getGrayObjectNumbersByApp("gl", false, false));
	}

	/**
	 * The message is null on a successful load, so it prints as msg=null.
	 */
	private static String toString(LicenseConfigParseResult result) {
		return "success=" + result.getSuccess() + ", msg=" + result.getMsg();
	}

	private static String toString(LicenseGrayNotice notice) {
		return notice.getNoticeType() + ", endDate=" + notice.getEndDate() + ", title=" + notice.getTitle() + ", msg="
				+ notice.getMsg();
	}

	/**
	 * String concatenation prints a null result as "null".
	 */
	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

}
