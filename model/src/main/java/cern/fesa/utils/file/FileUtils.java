package cern.fesa.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * File helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * The sub-folders of the given folder, sorted by name; empty when the folder is missing.
	 */
	public static Set<File> listDirectories(File directory) {
		Set<File> directories = new TreeSet<File>(Comparator.comparing(File::getName));
		File[] files = directory.listFiles(File::isDirectory);
		if (files != null) {
			for (File file : files) {
				directories.add(file);
			}
		}
		return directories;
	}

	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
