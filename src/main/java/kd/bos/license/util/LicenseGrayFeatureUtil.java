package kd.bos.license.util;

import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.service.cache.LicenseGrayCache;

public class LicenseGrayFeatureUtil {

	// The loaded scheme with this number, or null.
	public static GrayFeatureScheme getGrayFeatureInfo(String scmNum) {
		return LicenseGrayCache.getGrayFeatureSchemes().get(scmNum);
	}

}
