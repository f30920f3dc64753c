package cern.fesa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void launchProcessRunsInFolderAndFailsOnNonZeroExit() throws Exception {
		ProcessUtils.launchProcess("echo done > out.txt", folder.getRoot());
		assertEquals("done\n", FileUtils.readFile(new File(folder.getRoot(), "out.txt")));
		try {
			ProcessUtils.launchProcess("exit 3", folder.getRoot());
			fail("a non-zero exit must fail");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("3"));
		}
	}

	@Test
	public void listDirectoriesSortsByNameAndIgnoresFiles() throws IOException {
		folder.newFolder("7.4.0");
		folder.newFolder("10.0.0");
		folder.newFolder("DEV");
		folder.newFile("7.5.0");
		List<String> names = new ArrayList<String>();
		for (File directory : FileUtils.listDirectories(folder.getRoot())) {
			names.add(directory.getName());
		}
		assertEquals(List.of("10.0.0", "7.4.0", "DEV"), names);
		assertTrue(FileUtils.listDirectories(new File(folder.getRoot(), "missing")).isEmpty());
	}

	@Test
	public void replaceParametersReplacesEachDelimitedName() {
		assertEquals("/opt/fex/7.4.0/bin/fex (OTHER)",
				StringUtils.replaceParameters("/opt/fex/(FESA_VERSION)/bin/fex (OTHER)", Map.of("FESA_VERSION", "7.4.0"), "(", ")"));
	}
}
