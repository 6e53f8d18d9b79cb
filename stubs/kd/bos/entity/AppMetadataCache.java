// Stand-in for the platform's app metadata cache: holds the menus that the host puts here.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

	private static final Map<String, List<AppMenuInfo>> APP_MENUS = new ConcurrentHashMap<>();

	public static void putAppMenus(String appNumber, List<AppMenuInfo> menus) {
		APP_MENUS.put(appNumber, menus);
	}

	public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
		return APP_MENUS;
	}

}
