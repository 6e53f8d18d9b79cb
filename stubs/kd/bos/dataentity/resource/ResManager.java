// Stand-in for the platform's resource manager: no language packs here, so the text comes back as given.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String id, String project) {
		return text;
	}

}
