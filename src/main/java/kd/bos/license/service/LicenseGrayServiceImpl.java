/*
 * Answers gray (trial) license questions: whether an entity's gray feature is licensed right now,
 * which expiry notice to show, and which clouds, apps, objects and menus carry gray labels. The
 * license check, notice and label queries first call isEnableGrayLicense and return null,
 * NO_NOTICE or an empty collection when it is off, then read prepared data from LicenseGrayCache.
 * Each ...ByIds, ...ByNumbers and ...ByAppNumbers method filters the result of its matching
 * getAll... method, so both read the same cache. Loading and parsing the gray configuration are
 * handed to LicenseGrayConfigHelper.
 */
package kd.bos.license.service;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.LicenseGrayFeatureUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.CollectionUtils;

public class LicenseGrayServiceImpl implements ILicenseGrayService {

	private static Log logger = LogFactory.getLog(LicenseGrayServiceImpl.class);

	/**
	 * Returns null rather than a result when gray licensing is off or the entity has no feature
	 * scheme mapped, so callers must read null as "not gray-controlled". Otherwise hasLicense is
	 * set to true only when the cache holds a licensed feature for the scheme and now lies
	 * strictly inside its dates. For example, begin yesterday and end tomorrow is licensed, while
	 * an end date equal to now is not.
	 */
	@Override
	public LicenseCheckResult checkGrayLicense(String entityNum) {
		LicenseCheckResult licenseCheckResult = new LicenseCheckResult();
		if (!isEnableGrayLicense()) {
			return null;
		}
		String featureScmNum = LicenseGrayCache.getGrayLicenseFeatureCtrl(entityNum);
		logger.debug("LicenseGrayServiceImpl.checkGrayLicense : entityNum={},featureScmNum={}", entityNum,
				featureScmNum);
		if (StringUtils.isBlank(featureScmNum)) {
			return null;
		}
		GrayFeature hasLicGrayFeatureinfo = LicenseGrayCache.getHasLicGrayFeatureinfo(featureScmNum);
		if (null != hasLicGrayFeatureinfo) {
			Date now = new Date();
			Date beginDate = hasLicGrayFeatureinfo.getBeginDate();
			Date endDate = hasLicGrayFeatureinfo.getEndDate();
			// Both comparisons are strict, so the exact begin and end instants count as
			// unlicensed.
			if (endDate.after(now) && beginDate.before(now)) {
				licenseCheckResult.setHasLicense(true);
			}
		}
		// The message names the scheme. When the scheme is missing or its name is empty, the
		// scheme number is used instead, and it is formatted into the resource text
		// LicenseGrayServiceImpl_0.
		if (!licenseCheckResult.getHasLicense()) {
			String featureName = "";
			GrayFeatureScheme grayFeatureInfo = LicenseGrayFeatureUtil.getGrayFeatureInfo(featureScmNum);
			if (null != grayFeatureInfo) {
				featureName = grayFeatureInfo.getName();
			}
			if (StringUtils.isEmpty(featureName)) {
				featureName = featureScmNum;
			}
			licenseCheckResult.setMsg(String.format(
					ResManager.loadKDString("\u6ca1\u6709\u201c%1$s\u201d\u7070\u5ea6\u7279\u6027\u8bb8\u53ef\u3002", "LicenseGrayServiceImpl_0", "bos-mservice-license"),
					featureName));
		}
		logger.debug("LicenseGrayServiceImpl.checkGrayLicense : entityNum={},featureScmNum={},hasLicense={} ", entityNum,
				featureScmNum, licenseCheckResult.getHasLicense());
		return licenseCheckResult;
	}

	/**
	 * Passes the business object number as the app number and the cloud too, so the cache lookup
	 * gets the same value at all three levels.
	 */
	public LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber) {
		return getExpiringGrayFeatureNotice(userId, bizObjNumber, bizObjNumber, bizObjNumber);
	}

	/**
	 * Checks run in a fixed order: gray off, notices turned off, or the cache reporting nothing
	 * expiring soon each return NO_NOTICE before any date is looked up. With a date, EXPIRED is
	 * returned when now is after it, otherwise UNEXPIRED. Both carry the date, a message with the
	 * date formatted as yyyy-MM-dd, and a title text.
	 */
	public LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber, String appNumber,
			String cloud) {
		LicenseGrayNotice NO_NOTICE = new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NO_NOTICE, null, null, null);
		if (!isEnableGrayLicense()) {
			logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : isEnableGrayLicense=false");
			return NO_NOTICE;
		}
		boolean enableTurnOffGrayNotice = LicenseServiceUtil.isEnableTurnOffGrayNotice();
		if (enableTurnOffGrayNotice) {
			logger.debug(
					"LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : enableTurnOffGrayNotice is true . NO_NOTICE");
			return NO_NOTICE;
		}
		if (!LicenseGrayCache.isGrayLicExpiringSoon()) {
			logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : grayLicExpiringSoon:false");
			return NO_NOTICE;
		}
		Date expiringGrayFeatureEndDate = LicenseGrayCache.getExpiringGrayEndDate(userId, bizObjNumber, appNumber,
				cloud);
		// A new SimpleDateFormat per call, because instances of that class are not thread-safe and
		// must not be shared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (null == expiringGrayFeatureEndDate) {
			logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : date is null . NO_NOTICE");
			return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NO_NOTICE, null, null, null);

		}
		// after is strict, so an end date equal to the current instant still yields UNEXPIRED.
		if (new Date().after(expiringGrayFeatureEndDate)) {
			logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : now after date . EXPIRED");
			return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.EXPIRED, expiringGrayFeatureEndDate,
					String.format(
							ResManager.loadKDString(
									"\u8be5\u529f\u80fd\u4e3a\u7070\u5ea6\u8bd5\u7528\u529f\u80fd\uff0c\u8bd5\u7528\u622a\u6b62\u65e5\u671f\u4e3a%1$s\u3002\u76ee\u524d\u5df2\u7ed3\u675f\u8bd5\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8ba2\u8d2d\u5e76\u4f7f\u7528\u3002",
									"LicenseGrayServiceImpl_1", "bos-mservice-license"),
							sdf.format(expiringGrayFeatureEndDate)),
					ResManager.loadKDString("\u7070\u5ea6\u8bb8\u53ef\u5df2\u5230\u671f", "LicenseGrayServiceImpl_4", "bos-mservice-license"));
		}
		logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : now before date . UNEXPIRED");
		return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.UNEXPIRED, expiringGrayFeatureEndDate,
				String.format(
						ResManager.loadKDString(
								"\u8be5\u529f\u80fd\u4e3a\u7070\u5ea6\u8bd5\u7528\u529f\u80fd\uff0c\u8bd5\u7528\u622a\u6b62\u65e5\u671f\u4e3a%1$s\u3002\u5230\u671f\u540e\uff0c\u8be5\u529f\u80fd\u9700\u8981\u8d2d\u4e70\u624d\u80fd\u4f7f\u7528\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8ba2\u8d2d\u5e76\u4f7f\u7528\u3002",
								"LicenseGrayServiceImpl_2", "bos-mservice-license"),
						sdf.format(expiringGrayFeatureEndDate)),
				ResManager.loadKDString("\u7070\u5ea6\u8bb8\u53ef\u5230\u671f\u63d0\u9192", "LicenseGrayServiceImpl_3", "bos-mservice-license"));
	}

	/**
	 * Delegates with no gray-switch check. Any exception from the helper reaches the caller.
	 */
	@Override
	public Map<String, String> getLicenseGrayConfig() throws Exception {
		return LicenseGrayConfigHelper.getLicenseGrayConfigImpl();
	}

	@Override
	public Map<String, Map<String, String>> getAllGrayCloudInfo() {
		if (!isEnableGrayLicense()) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, String>> res = LicenseGrayCache.getAllGrayCloudLabelInfo();
		logger.debug("LicenseGrayServiceImpl.getAllGrayCloudInfo res={}", res);
		return res;
	}

	/**
	 * Keeps only the requested cloud ids that have label info. Unknown ids are dropped silently
	 * and a repeated id appears once. A null or empty list, or an empty cache, gives an empty map.
	 */
	@Override
	public Map<String, Map<String, String>> getGrayCloudInfoByIds(List<String> cloudIds) {
		if (CollectionUtils.isEmpty(cloudIds) || !isEnableGrayLicense()) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, String>> grayCloudInfoMap = getAllGrayCloudInfo();
		if (grayCloudInfoMap.size() <= 0) {
			return Collections.emptyMap();
		}
		// Built fresh per call, so the result holds only the requested entries.
		Map<String, Map<String, String>> res = new HashMap<>(16);
		for (String cloudId : cloudIds) {
			Map<String, String> cloudInfo = grayCloudInfoMap.get(cloudId);
			if (cloudInfo != null) {
				res.put(cloudId, cloudInfo);
			}
		}
		logger.debug("LicenseGrayServiceImpl.getGrayCloudInfoByIds cloudIds={},res={}", cloudIds, res);
		return res;
	}

	@Override
	public Map<String, Map<String, String>> getAllGrayAppInfo() {
		if (!isEnableGrayLicense()) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, String>> res = LicenseGrayCache.getAllGrayAppLabelInfo();
		logger.debug("LicenseGrayServiceImpl.getAllGrayAppInfo res={}", res);
		return res;
	}

	/**
	 * Same filtering as getGrayCloudInfoByIds, keyed by app number.
	 */
	@Override
	public Map<String, Map<String, String>> getGrayAppInfoByNumbers(List<String> appNumbers) {
		if (CollectionUtils.isEmpty(appNumbers) || !isEnableGrayLicense()) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, String>> grayAppInfoMap = getAllGrayAppInfo();
		if (grayAppInfoMap.size() <= 0) {
			return Collections.emptyMap();
		}

		Map<String, Map<String, String>> res = new HashMap<>(16);
		for (String appNumber : appNumbers) {
			Map<String, String> appInfo = grayAppInfoMap.get(appNumber);
			if (appInfo != null) {
				res.put(appNumber, appInfo);
			}
		}
		logger.debug("LicenseGrayServiceImpl.getGrayAppInfoByNumbers appNumbers={},res={}", appNumbers, res);
		return res;
	}

	/**
	 * Result is nested as app number, then object number, then label info.
	 */
	@Override
	public Map<String, Map<String, Map<String, String>>> getAllGrayObjectInfo() {
		if (!isEnableGrayLicense()) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, Map<String, String>>> appNumber2ObjectNumber2Info = LicenseGrayCache
				.getAllGrayObjectLabelInfo();
		logger.debug("LicenseGrayServiceImpl.getGrayFeatScheObj appNumber2ObjectNumber2Info={}",
				appNumber2ObjectNumber2Info);

		return appNumber2ObjectNumber2Info;
	}

	/**
	 * Apps whose object map is missing or empty are left out, so every value in the result has at
	 * least one object.
	 */
	@Override
	public Map<String, Map<String, Map<String, String>>> getGrayObjectInfoByAppNumbers(List<String> appNumbers) {
		if (CollectionUtils.isEmpty(appNumbers) || !isEnableGrayLicense()) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, Map<String, String>>> appNum2ObjectNumber2Info = getAllGrayObjectInfo();

		if (appNum2ObjectNumber2Info.size() <= 0) {
			return Collections.emptyMap();
		}

		Map<String, Map<String, Map<String, String>>> res = new HashMap<>(16);
		for (String appNumber : appNumbers) {
			Map<String, Map<String, String>> objectNumber2Info = appNum2ObjectNumber2Info.get(appNumber);
			if (objectNumber2Info != null && objectNumber2Info.size() > 0) {
				res.put(appNumber, objectNumber2Info);
			}
		}
		logger.debug("LicenseGrayServiceImpl.getGrayObjectInfoByAppNumbers appNumbers={},res={}", appNumbers, res);
		return res;
	}

	/**
	 * Translates object labels into menu labels. All apps' object maps are flattened into one
	 * object number to info map, so a menu finds its label whichever app owns the object. When two
	 * apps list the same object number, the one put last wins, following entrySet order. The
	 * result runs app number, then menu id, then info.
	 */
	@Override
	public Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers) {
		if (CollectionUtils.isEmpty(appNumbers) || !isEnableGrayLicense()) {
			return Collections.emptyMap();
		}

		Map<String, Map<String, Map<String, String>>> appNum2ObjectNumber2Info = getAllGrayObjectInfo();

		if (appNum2ObjectNumber2Info.size() <= 0) {
			return Collections.emptyMap();
		}
		Map<String, Map<String, String>> objectNumber2Info = new HashMap<>();
		for (Entry<String, Map<String, Map<String, String>>> appNum2ObjectNumber2InfoEntry : appNum2ObjectNumber2Info
				.entrySet()) {
			objectNumber2Info.putAll(appNum2ObjectNumber2InfoEntry.getValue());
		}
		Map<String, Map<String, Map<String, String>>> res = new HashMap<>(16);

		// Menus come from AppMetadataCache, and a requested app with no menus there is skipped.
		Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
		for (String appNumber : appNumbers) {
			List<AppMenuInfo> appMenuInfos = allAppMenus.get(appNumber);
			if (appMenuInfos == null) {
				continue;
			}
			for (AppMenuInfo appMenuInfo : appMenuInfos) {
				// A menu is matched by its form id. Blank form ids and objects with empty info are
				// skipped.
				String objectNumber = appMenuInfo.getFormId();
				if (StringUtils.isBlank(objectNumber)) {
					continue;
				}
				Map<String, String> info = objectNumber2Info.get(objectNumber);
				if (info == null || info.size() == 0) {
					continue;
				}
				// The app entry is created only when its first labelled menu is found, so no app
				// maps to an empty inner map.
				Map<String, Map<String, String>> objectNumber2InfoRes = res.computeIfAbsent(appNumber,
						k -> new HashMap<>());
				objectNumber2InfoRes.put(appMenuInfo.getId(), info);
			}
		}
		logger.debug("LicenseGrayServiceImpl.getGrayMenuIdByPublishAppNumbers appNumbers={},res={}", appNumbers, res);
		return res;
	}

	@Override
	public boolean isEnableGrayLicense() {
		return LicenseServiceUtil.isEnableGrayLicense();
	}

	@Override
	public LicenseConfigParseResult parseLicenseGrayControlFile(String file) {
		logger.info("LicenseGrayServiceImpl#parseLicenseGrayControlFile:file={}", file);
		return LicenseGrayConfigHelper.parseLicenseGrayControlFile(file);
	}

	/**
	 * Defaults to ignoreBlack true and ignoreOnsale false, so the result is apps not on sale.
	 */
	@Override
	public Set<String> getAllGrayAppNumbers() {
		return getAllGrayAppNumbers(true, false);
	}

	/**
	 * Not gated by the gray switch, and a null or empty cache gives an empty set. There are four
	 * modes. Both flags true returns every app. ignoreBlack alone adds apps not on sale, and an
	 * on-sale entry removes an app number that an earlier entry added. ignoreOnsale alone returns
	 * black-flagged apps. Neither flag requires black and not on sale, and on-sale entries again
	 * remove.
	 */
	@Override
	public Set<String> getAllGrayAppNumbers(boolean ignoreBlack, boolean ignoreOnsale) {
		Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp = LicenseGrayCache.getGrayFeatureSchemeApp();
		if (appNumber2GrayFeatScheApp == null || appNumber2GrayFeatScheApp.size() == 0) {
			return Collections.emptySet();
		}

		Set<String> res = new HashSet<>();
		for (Entry<String, GrayFeatScheApp> entry : appNumber2GrayFeatScheApp.entrySet()) {
			GrayFeatScheApp grayFeatScheApp = entry.getValue();
			// The set holds getAppNum values, not map keys, so several entries can share one app
			// number. That is why the removals depend on iteration order.
			String appNum = grayFeatScheApp.getAppNum();
			if (ignoreBlack && ignoreOnsale) {
				res.add(appNum);
				continue;
			}
			if (ignoreBlack && !ignoreOnsale) {
				if (!grayFeatScheApp.getOnSale()) {
					res.add(appNum);
					continue;
				}
				res.remove(appNum);
				continue;
			}
			if (!ignoreBlack && ignoreOnsale) {
				if (grayFeatScheApp.getBlack()) {
					res.add(appNum);
				}
				continue;
			}
			if (!grayFeatScheApp.getOnSale() && grayFeatScheApp.getBlack()) {
				res.add(appNum);
				continue;
			}
			if (grayFeatScheApp.getOnSale()) {
				res.remove(appNum);
			}
		}
		logger.debug("LicenseGrayServiceImpl#getAllGrayAppNumbers:res={}", res);
		return res;
	}

	@Override
	public Set<String> getGrayObjectNumbersByApp(String appNumber) {
		return getGrayObjectNumbersByApp(appNumber, true, false);
	}

	/**
	 * A blank app number or an empty cache gives an empty set.
	 */
	@Override
	public Set<String> getGrayObjectNumbersByApp(String appNumber, boolean ignoreBlack, boolean ignoreOnsale) {
		if (StringUtils.isBlank(appNumber)) {
			return Collections.emptySet();
		}
		Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = LicenseGrayCache.getGrayFeatureSchemeObj();
		if (objNumber2GrayFeatScheObj == null || objNumber2GrayFeatScheObj.size() == 0) {
			return Collections.emptySet();
		}

		Set<String> res = new HashSet<>();
		// Entities listed for this app by RunModeServiceHelper. An object is considered only when
		// it is in this list.
		List<String> entityNumFromBlacklist = RunModeServiceHelper.getEntityNumFromBlacklistBy(appNumber);
		for (Entry<String, GrayFeatScheObj> entry : objNumber2GrayFeatScheObj.entrySet()) {
			GrayFeatScheObj grayFeatScheObj = entry.getValue();
			String objectNumber = grayFeatScheObj.getEntityNum();
			// An object belongs to the app when either its app number or its app id equals the
			// argument.
			if ((appNumber.equals(grayFeatScheObj.getAppNum()) || appNumber.equals(grayFeatScheObj.getAppId()))
					&& entityNumFromBlacklist.contains(objectNumber)) {
				// The flag modes match getAllGrayAppNumbers, but objects are only ever added,
				// never removed.
				if (ignoreBlack && ignoreOnsale) {
					res.add(objectNumber);
					continue;
				}
				if (ignoreBlack && !ignoreOnsale) {
					if (!grayFeatScheObj.getOnSale()) {
						res.add(objectNumber);
					}
					continue;
				}
				if (!ignoreBlack && ignoreOnsale) {
					if (grayFeatScheObj.getBlack()) {
						res.add(objectNumber);
					}
					continue;
				}
				if (!grayFeatScheObj.getOnSale() && grayFeatScheObj.getBlack()) {
					res.add(objectNumber);
				}
			}
		}
		logger.debug("LicenseGrayServiceImpl#getGrayObjectNumbersByApp:res={}", res);
		return res;
	}

}
