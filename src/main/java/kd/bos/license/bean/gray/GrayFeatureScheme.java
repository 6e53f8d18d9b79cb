/*
 * Gson fills it from one element of the file's array. The lists start empty, so a scheme that
 * omits clouds, apps or objs reads as having none. The getters hand out those lists themselves.
 */
package kd.bos.license.bean.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;

/**
 * One feature scheme of the gray control file. A scheme without a feature is not licensed.
 */
public class GrayFeatureScheme {

	/**
	 * Key in the cache, where a later scheme with the same number replaces an earlier one.
	 */
	private String number;
	private String name;
	private GrayFeature feature;
	private List<String> clouds = new ArrayList<>();
	private List<GrayFeatScheApp> apps = new ArrayList<>();
	private List<GrayFeatScheObj> objs = new ArrayList<>();

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public GrayFeature getFeature() {
		return feature;
	}

	public List<String> getClouds() {
		return clouds;
	}

	public List<GrayFeatScheApp> getApps() {
		return apps;
	}

	public List<GrayFeatScheObj> getObjs() {
		return objs;
	}

}
