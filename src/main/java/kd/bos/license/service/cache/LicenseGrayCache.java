/*
 * putGrayFeatureSchemes is the only writer: it builds the number-keyed map and the entity index in
 * full, then publishes each through a volatile field, so readers never see a map part-built. Every
 * other method reads those maps. The label builders walk schemes in load order and use
 * putIfAbsent, so the first scheme listing a cloud, app or object supplies its label, and each
 * call returns a new map.
 */
package kd.bos.license.service.cache;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.util.LicenseGrayFeatureUtil;

/**
 * Holds the feature schemes of the gray control file loaded last, in file order, and answers every
 * gray lookup from them.
 */
public class LicenseGrayCache {

	/**
	 * 30 days in milliseconds, 2,592,000,000; the long literal keeps the product from overflowing
	 * int.
	 */
	private static final long EXPIRING_SOON_MILLIS = 30L * 24 * 60 * 60 * 1000;

	/**
	 * Scheme number to scheme, in the order each number first appears in the file.
	 */
	private static volatile Map<String, GrayFeatureScheme> grayFeatureSchemes = Collections.emptyMap();

	// Entity number -> number of the first loaded scheme whose objects hold it, built at load.
	private static volatile Map<String, String> entityNum2SchemeNum = Collections.emptyMap();

	/**
	 * The list must not be null. A repeated number keeps its first position but takes the later
	 * scheme, so [S1=A, S1=B] leaves B in A's place.
	 */
	public static void putGrayFeatureSchemes(List<GrayFeatureScheme> schemes) {
		Map<String, GrayFeatureScheme> number2Scheme = new LinkedHashMap<>();
		for (GrayFeatureScheme scheme : schemes) {
			number2Scheme.put(scheme.getNumber(), scheme);
		}
		Map<String, String> entity2Scheme = new HashMap<>();
		// Built from the deduplicated map, so a replaced scheme's objects are not indexed.
		// putIfAbsent gives an entity held by two schemes to the earlier one, as e_lic goes to S1
		// over S4 in the tests.
		for (GrayFeatureScheme scheme : number2Scheme.values()) {
			for (GrayFeatScheObj obj : scheme.getObjs()) {
				entity2Scheme.putIfAbsent(obj.getEntityNum(), scheme.getNumber());
			}
		}
		grayFeatureSchemes = Collections.unmodifiableMap(number2Scheme);
		entityNum2SchemeNum = Collections.unmodifiableMap(entity2Scheme);
	}

	public static Map<String, GrayFeatureScheme> getGrayFeatureSchemes() {
		return grayFeatureSchemes;
	}

	public static Map<String, String> getEntityNum2SchemeNum() {
		return entityNum2SchemeNum;
	}

	public static String getGrayLicenseFeatureCtrl(String entityNum) {
		return entityNum2SchemeNum.get(entityNum);
	}

	/**
	 * Null when no scheme has that number; a found scheme may still have a null feature.
	 */
	public static GrayFeature getHasLicGrayFeatureinfo(String scmNum) {
		GrayFeatureScheme scheme = LicenseGrayFeatureUtil.getGrayFeatureInfo(scmNum);
		return scheme == null ? null : scheme.getFeature();
	}

	/**
	 * True as soon as one scheme's feature ends within 30 days or has already ended.
	 */
	public static boolean isGrayLicExpiringSoon() {
		for (GrayFeatureScheme scheme : grayFeatureSchemes.values()) {
			if (getExpiringEndDate(scheme) != null) {
				return true;
			}
		}
		return false;
	}

	// The control file holds no per-user data, so every user gets the same date.
	public static Date getExpiringGrayEndDate(Long userId, String bizObj, String app, String cloud) {
		for (GrayFeatureScheme scheme : grayFeatureSchemes.values()) {
			Date endDate = getExpiringEndDate(scheme);
			// The first scheme in load order that is expiring and lists the cloud, the app or the
			// entity wins; in the tests cloud C1 yields S1's date, not the ended S3's.
			if (endDate != null && (scheme.getClouds().contains(cloud)
					|| scheme.getApps().stream().anyMatch(a -> Objects.equals(app, a.getAppNum()))
					|| scheme.getObjs().stream().anyMatch(o -> Objects.equals(bizObj, o.getEntityNum())))) {
				return endDate;
			}
		}
		return null;
	}

	// End date of the scheme's feature if it ends within 30 days from now, ended ones included.
	private static Date getExpiringEndDate(GrayFeatureScheme scheme) {
		GrayFeature feature = scheme.getFeature();
		// The strict bound leaves out an end exactly 30 days ahead. An end 10 days ahead is
		// returned, one 40 days ahead gives null, and ends already past are returned too.
		if (feature == null || feature.getEndDate() == null
				|| feature.getEndDate().getTime() >= System.currentTimeMillis() + EXPIRING_SOON_MILLIS) {
			return null;
		}
		return feature.getEndDate();
	}

	/**
	 * A cloud in several schemes keeps the first one's label, so C1 of S1 and S3 maps to S1.
	 */
	public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
		Map<String, Map<String, String>> cloud2Info = new HashMap<>();
		for (GrayFeatureScheme scheme : grayFeatureSchemes.values()) {
			for (String cloud : scheme.getClouds()) {
				cloud2Info.putIfAbsent(cloud, getLabelInfo(scheme));
			}
		}
		return cloud2Info;
	}

	public static Map<String, Map<String, String>> getAllGrayAppLabelInfo() {
		Map<String, Map<String, String>> app2Info = new HashMap<>();
		for (GrayFeatureScheme scheme : grayFeatureSchemes.values()) {
			for (GrayFeatScheApp app : scheme.getApps()) {
				app2Info.putIfAbsent(app.getAppNum(), getLabelInfo(scheme));
			}
		}
		return app2Info;
	}

	/**
	 * Grouped by the object's app number, not its app id.
	 */
	public static Map<String, Map<String, Map<String, String>>> getAllGrayObjectLabelInfo() {
		Map<String, Map<String, Map<String, String>>> app2Object2Info = new HashMap<>();
		for (GrayFeatureScheme scheme : grayFeatureSchemes.values()) {
			for (GrayFeatScheObj obj : scheme.getObjs()) {
				app2Object2Info.computeIfAbsent(obj.getAppNum(), k -> new HashMap<>())
						.putIfAbsent(obj.getEntityNum(), getLabelInfo(scheme));
			}
		}
		return app2Object2Info;
	}

	private static Map<String, String> getLabelInfo(GrayFeatureScheme scheme) {
		Map<String, String> info = new HashMap<>();
		info.put("number", scheme.getNumber());
		info.put("name", scheme.getName());
		return info;
	}

	// Keyed by scheme number + "." + app number, so an app may come from two schemes.
	public static Map<String, GrayFeatScheApp> getGrayFeatureSchemeApp() {
		Map<String, GrayFeatScheApp> res = new LinkedHashMap<>();
		for (GrayFeatureScheme scheme : grayFeatureSchemes.values()) {
			for (GrayFeatScheApp app : scheme.getApps()) {
				res.put(scheme.getNumber() + "." + app.getAppNum(), app);
			}
		}
		return res;
	}

	// Keyed by scheme number + "." + entity number, so an object may come from two schemes.
	public static Map<String, GrayFeatScheObj> getGrayFeatureSchemeObj() {
		Map<String, GrayFeatScheObj> res = new LinkedHashMap<>();
		for (GrayFeatureScheme scheme : grayFeatureSchemes.values()) {
			for (GrayFeatScheObj obj : scheme.getObjs()) {
				res.put(scheme.getNumber() + "." + obj.getEntityNum(), obj);
			}
		}
		return res;
	}

}
