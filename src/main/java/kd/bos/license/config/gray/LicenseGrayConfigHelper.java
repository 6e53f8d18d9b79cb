package kd.bos.license.config.gray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.service.cache.LicenseGrayCache;

public class LicenseGrayConfigHelper {

	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

	/**
	 * Loads the gray control file, a JSON array of feature schemes, in place of the schemes loaded
	 * before. A file that cannot be loaded leaves those as they were.
	 */
	public static LicenseConfigParseResult parseLicenseGrayControlFile(String file) {
		Path path = Paths.get(file);
		if (!Files.isRegularFile(path)) {
			return new LicenseConfigParseResult(false, String.format(ResManager.loadKDString(
					"Gray control file %1$s does not exist.", "LicenseGrayConfigHelper_0", "bos-mservice-license"), file));
		}
		List<GrayFeatureScheme> schemes;
		try {
			schemes = GSON.fromJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8),
					new TypeToken<List<GrayFeatureScheme>>() {
					}.getType());
		} catch (IOException | JsonParseException e) {
			return new LicenseConfigParseResult(false, String.format(ResManager.loadKDString(
					"Gray control file %1$s cannot be parsed: %2$s", "LicenseGrayConfigHelper_1", "bos-mservice-license"),
					file, e.getMessage()));
		}
		if (schemes == null) {
			return new LicenseConfigParseResult(false, String.format(ResManager.loadKDString(
					"Gray control file %1$s is empty.", "LicenseGrayConfigHelper_2", "bos-mservice-license"), file));
		}
		LicenseGrayCache.putGrayFeatureSchemes(schemes);
		return new LicenseConfigParseResult(true, null);
	}

	// Entity number -> number of the first loaded scheme whose objects hold it, a copy for the caller.
	public static Map<String, String> getLicenseGrayConfigImpl() {
		return new HashMap<>(LicenseGrayCache.getEntityNum2SchemeNum());
	}

}
