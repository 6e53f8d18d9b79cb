/*
 * Loads one control file before each test, with window dates set relative to today, and registers
 * gl menus and a gl blacklist; each test checks one kind of query against that data. The scheme
 * cache is static, so each load replaces the previous test's schemes. The switch test puts back
 * the system properties it changes.
 */
package kd.bos.license.service;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.license.api.bean.LicenseGrayNotice.NoticeType;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

class LicenseGrayServiceImplTest {

	// S1 is licensed and ends within 30 days, S2 has no window, S3 has ended, S4 has not begun and
	// holds e_lic again, after S1.
	private static final String CONTROL = """
			[{"number": "S1", "name": "Alpha", "feature": {"beginDate": "%1$s", "endDate": "%2$s"}, "clouds": ["C1"],
			  "apps": [{"appNum": "gl", "black": true}],
			  "objs": [{"entityNum": "e_lic", "appNum": "gl", "black": true}]},
			 {"number": "S2", "name": "", "apps": [{"appNum": "ar"}, {"appNum": "hr", "black": true}],
			  "objs": [{"entityNum": "e_nowin", "appNum": "gl2", "appId": "gl"}]},
			 {"number": "S3", "name": "Gamma", "feature": {"beginDate": "2020-01-01", "endDate": "%3$s"},
			  "clouds": ["C1", "C3"], "apps": [{"appNum": "fa", "onSale": true, "black": true}, {"appNum": "gl", "onSale": true}],
			  "objs": [{"entityNum": "e_sale", "appNum": "gl", "onSale": true, "black": true},
			    {"entityNum": "e_unlisted", "appNum": "gl", "black": true}]},
			 {"number": "S4", "name": "Delta", "feature": {"beginDate": "%4$s", "endDate": "%5$s"},
			  "objs": [{"entityNum": "e_future", "appNum": "hr"}, {"entityNum": "e_lic", "appNum": "gl", "onSale": true}]}]
			""";

	/**
	 * JUnit gives each test its own empty directory, where parse writes gray.json.
	 */
	@TempDir
	Path dir;

	private final LicenseGrayServiceImpl service = new LicenseGrayServiceImpl();

	@BeforeEach
	void load() throws Exception {
		LocalDate today = LocalDate.now();
		// Placeholders in order: S1 begins yesterday and ends in 10 days, S3 ended 5 days ago, S4
		// begins in 5 days and ends in 40.
		assertTrue(parse(CONTROL.formatted(today.minusDays(1), today.plusDays(10), today.minusDays(5),
				today.plusDays(5), today.plusDays(40))));
		// m1 and m2 open gray objects, m3 opens a form no scheme lists, and m4 has an empty form
		// id.
		AppMetadataCache.putAppMenus("gl", Arrays.asList(new AppMenuInfo("m1", "e_lic"), new AppMenuInfo("m2", "e_sale"),
				new AppMenuInfo("m3", "plain"), new AppMenuInfo("m4", "")));
		// e_unlisted is absent from this list, which the object-number tests rely on.
		RunModeServiceHelper.putEntityNumBlacklist("gl", Arrays.asList("e_lic", "e_nowin", "e_sale"));
	}

	private boolean parse(String content) throws Exception {
		Path file = Files.writeString(dir.resolve("gray.json"), content);
		return service.parseLicenseGrayControlFile(file.toString()).getSuccess();
	}

	private static Map<String, String> info(String number, String name) {
		return Map.of("number", number, "name", name);
	}

	@Test
	void checkGrayLicenseInsideAndOutsideTheWindow() {
		// e_lic resolves to S1, the first scheme holding it, whose window covers today; S4, which
		// has not begun, would deny it.
		assertTrue(service.checkGrayLicense("e_lic").getHasLicense());
		// An entity in no scheme gets null, not a denial.
		assertNull(service.checkGrayLicense("unknown"));
		// Denied: no window falls back to the scheme number, ended and not begun name the scheme.
		for (String[] denied : new String[][] { { "e_nowin", "S2" }, { "e_sale", "Gamma" }, { "e_future", "Delta" } }) {
			LicenseCheckResult result = service.checkGrayLicense(denied[0]);
			assertFalse(result.getHasLicense());
			// The message quotes the label in curly quotation marks; S2 has an empty name, so its
			// number is quoted instead.
			assertTrue(result.getMsg().contains("\u201c" + denied[1] + "\u201d"), result.getMsg());
		}
	}

	@Test
	void expiringNoticeByObjectAppAndCloud() {
		LicenseGrayNotice byObject = service.getExpiringGrayFeatureNotice(1L, "e_lic");
		assertEquals(NoticeType.UNEXPIRED, byObject.getNoticeType());
		// S1 ends today plus 10 days, inside the 30-day span, and the message carries that date in
		// yyyy-MM-dd form.
		assertTrue(byObject.getMsg().contains(LocalDate.now().plusDays(10).toString()), byObject.getMsg());
		// Only S3 lists app fa, and it ended 5 days ago.
		assertEquals(NoticeType.EXPIRED, service.getExpiringGrayFeatureNotice(1L, "x", "fa", "x").getNoticeType());
		// C1 is in S1 and S3; S1 comes first and has not ended.
		assertEquals(NoticeType.UNEXPIRED, service.getExpiringGrayFeatureNotice(1L, "x", "x", "C1").getNoticeType());
		// S2 has no feature, so it never counts as expiring.
		assertEquals(NoticeType.NO_NOTICE, service.getExpiringGrayFeatureNotice(1L, "e_nowin").getNoticeType());
	}

	@Test
	void switchesTurnGrayLicensingAndNoticesOff() {
		// Prior values are kept so the finally block can put them back.
		String enable = System.getProperty("license.gray.enable");
		String turnoff = System.getProperty("license.gray.notice.turnoff");
		try {
			System.setProperty("license.gray.notice.turnoff", "true");
			// With notices turned off, e_lic gets no notice although it is otherwise UNEXPIRED.
			assertEquals(NoticeType.NO_NOTICE, service.getExpiringGrayFeatureNotice(1L, "e_lic").getNoticeType());
			System.setProperty("license.gray.enable", "false");
			assertFalse(service.isEnableGrayLicense());
			assertNull(service.checkGrayLicense("e_lic"));
			assertTrue(service.getAllGrayAppInfo().isEmpty());
		} finally {
			restore("license.gray.enable", enable);
			restore("license.gray.notice.turnoff", turnoff);
		}
		// Holds only if the run did not start with license.gray.enable set to false.
		assertTrue(service.isEnableGrayLicense());
	}

	private static void restore(String key, String value) {
		// A property that was unset is cleared, since setProperty rejects a null value.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	void licenseGrayConfigMapsEachObjectToItsScheme() throws Exception {
		// e_lic maps to S1, not S4, because the first scheme listing an entity wins.
		assertEquals(Map.of("e_lic", "S1", "e_nowin", "S2", "e_sale", "S3", "e_unlisted", "S3", "e_future", "S4"),
				service.getLicenseGrayConfig());
	}

	@Test
	void cloudLabelInfo() {
		assertEquals(Map.of("C1", info("S1", "Alpha"), "C3", info("S3", "Gamma")), service.getAllGrayCloudInfo());
		// Ids that no scheme lists, like zz, are dropped.
		assertEquals(Map.of("C3", info("S3", "Gamma")), service.getGrayCloudInfoByIds(List.of("C3", "zz")));
	}

	@Test
	void appLabelInfo() {
		assertEquals(Set.of("gl", "ar", "hr", "fa"), service.getAllGrayAppInfo().keySet());
		assertEquals(Map.of("fa", info("S3", "Gamma")), service.getGrayAppInfoByNumbers(List.of("fa", "zz")));
	}

	@Test
	void objectLabelInfo() {
		// Objects group under their app number, so e_nowin sits under gl2 and e_future under hr.
		assertEquals(Set.of("e_lic", "e_sale", "e_unlisted"), service.getAllGrayObjectInfo().get("gl").keySet());
		assertEquals(Map.of("gl2", Map.of("e_nowin", info("S2", ""))),
				service.getGrayObjectInfoByAppNumbers(List.of("gl2", "zz")));
	}

	@Test
	void menuLabelInfoOfGrayForms() {
		// m3 and m4 open no gray object and zz has no menus, so only m1 and m2 remain.
		assertEquals(Map.of("gl", Map.of("m1", info("S1", "Alpha"), "m2", info("S3", "Gamma"))),
				service.getGrayMenuIdByPublishAppNumbers(List.of("gl", "zz")));
		assertTrue(service.getGrayMenuIdByPublishAppNumbers(Collections.emptyList()).isEmpty());
	}

	@Test
	void failedLoadKeepsTheDataLoadedBefore() throws Exception {
		assertFalse(service.parseLicenseGrayControlFile(dir.resolve("missing.json").toString()).getSuccess());
		// Empty text, truncated JSON and a slash-separated end date must each fail to load.
		for (String bad : new String[] { "", "[{\"number\": ", "[{\"feature\": {\"endDate\": \"2025/01/01\"}}]" }) {
			assertFalse(parse(bad), bad);
		}
		// e_lic is still licensed, so none of the failed loads touched the schemes from the setup.
		assertTrue(service.checkGrayLicense("e_lic").getHasLicense());
	}

	@Test
	void grayAppNumbersByFlags() {
		// The on-sale gl of S3 removes the gl of S1 where on-sale apps are left out.
		assertEquals(Set.of("ar", "hr"), service.getAllGrayAppNumbers());
		// Both flags true keep every app number of every scheme.
		assertEquals(Set.of("gl", "ar", "hr", "fa"), service.getAllGrayAppNumbers(true, true));
		// Not ignoring black drops ar, the one app without a black mark.
		assertEquals(Set.of("gl", "hr", "fa"), service.getAllGrayAppNumbers(false, true));
		// Not ignoring on-sale then also drops fa and gl, both on sale in S3, leaving hr.
		assertEquals(Set.of("hr"), service.getAllGrayAppNumbers(false, false));
	}

	@Test
	void grayObjectNumbersByFlagsBlacklistAndAppId() {
		// e_unlisted is not in the blacklist; e_nowin matches gl by its app id.
		assertEquals(Set.of("e_lic", "e_nowin"), service.getGrayObjectNumbersByApp("gl"));
		// Both flags true add e_sale, which the default left out for being on sale.
		assertEquals(Set.of("e_lic", "e_nowin", "e_sale"), service.getGrayObjectNumbersByApp("gl", true, true));
		// Not ignoring black drops e_nowin, which carries no black mark.
		assertEquals(Set.of("e_lic", "e_sale"), service.getGrayObjectNumbersByApp("gl", false, true));
		// Not ignoring on-sale drops e_sale; e_lic stays, as its S1 entry is black and not on
		// sale.
		assertEquals(Set.of("e_lic"), service.getGrayObjectNumbersByApp("gl", false, false));
	}

}
