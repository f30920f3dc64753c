package cern.fesa.utils.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs outside programs.
 */
public class ProcessUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

	private ProcessUtils() {
	}

	/**
	 * Runs the command line with the shell in the given folder, logs its output and waits for it.
	 * @throws IOException when it cannot start or exits with a non-zero code
	 */
	public static void launchProcess(String command, File directory) throws IOException, InterruptedException {
		LOGGER.info("Running '{}' in {}", command, directory);
		Process process = new ProcessBuilder("/bin/sh", "-c", command).directory(directory).redirectErrorStream(true).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				LOGGER.info(line);
			}
		}
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("'" + command + "' failed in " + directory + " with exit code " + exitCode);
		}
	}
}
