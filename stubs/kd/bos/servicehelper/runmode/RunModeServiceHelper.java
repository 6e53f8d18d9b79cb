// Stand-in for the platform's run-mode service: holds the per-app blacklists that the host puts here.
package kd.bos.servicehelper.runmode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RunModeServiceHelper {

	private static final Map<String, List<String>> BLACKLISTS = new ConcurrentHashMap<>();

	public static void putEntityNumBlacklist(String appNumber, List<String> entityNums) {
		BLACKLISTS.put(appNumber, entityNums);
	}

	public static List<String> getEntityNumFromBlacklistBy(String appNumber) {
		return BLACKLISTS.getOrDefault(appNumber, Collections.emptyList());
	}

}
