package cern.fesa.control.utils;

import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers for deploy-unit projects.
 */
public class LabUtils {

	private static final String INSTANCE_EXTENSION = ".instance";

	private LabUtils() {
	}

	/**
	 * The FEC folders under the given folder (e.g. "<project>/src/test"), sorted by name; empty
	 * when the folder is missing.
	 */
	public static List<File> findFECDirectories(String path) {
		return new ArrayList<File>(FileUtils.listDirectories(new File(path)));
	}

	/**
	 * The instance files (".instance") in a FEC folder, sorted by name.
	 */
	public static List<File> findInstanceFiles(File fecDirectory) {
		List<File> instances = new ArrayList<File>();
		File[] files = fecDirectory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(INSTANCE_EXTENSION)) {
					instances.add(file);
				}
			}
		}
		return instances;
	}
}
