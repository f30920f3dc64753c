/*
 * Builds a resource tree of framework and codegen version folders and checks what VersionManager
 * and BuildManager derive from it. The available versions, the latest version for ordinary and
 * admin users, the compatible CPUs of a version and the latest codegen, with or without
 * development versions, are all read from folder names and marker files. BuildManager then
 * intersects the CPUs of the framework versions used by a list of entities. Both managers are
 * wired by setters, with CPU compatibility checking switched on before any query.
 */
package cern.fesa.control.version;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class VersionManagerTest {

	private final File base = folder("versions");

	/**
	 * Frameworks 1.0.0 (cpu1), 1.5.0 (cpu2), 2.0.0 (cpu1, cpu2), 2.1.0-DEV and 3.0.0 (unreleased) beside a folder
	 * "10" that is no version, codegens 1.0.0 and 1.1.0-DEV.
	 */
	@Test
	public void versionsAndCpusComeFromFrameworkFolders() throws Exception {
		// A folder cpuN/<version> marks that version as built for that CPU; 1.5.0 exists only
		// under cpu2.
		for (String dir : new String[] { "1.0.0", "10", "1.5.0", "2.0.0", "2.1.0-DEV", "3.0.0", "cpu1/1.0.0", "cpu2/1.5.0", "cpu1/2.0.0", "cpu2/2.0.0" }) {
			new File(base, "fesa-fwk/" + dir).mkdirs();
		}
		// The .unreleased marker keeps 3.0.0 out of the list and out of the latest version for
		// users who are not admins.
		write(new File(base, "fesa-fwk/3.0.0/.unreleased"), "");
		write(new File(base, "fesa-fwk/2.0.0/.plugin_version_min"), "1.2.0");
		write(new File(base, "fesa-fwk/2.0.0/.warning"), "old");
		new File(base, "fesa-codegen/1.0.0").mkdirs();
		new File(base, "fesa-codegen/1.1.0-DEV").mkdirs();
		ResourceLocator locator = new ResourceLocator();
		locator.setBaseResourcesLocation(base.getPath());
		CredentialProvider credentials = new CredentialProvider();
		VersionManager versionManager = new VersionManager();
		versionManager.setResourceLocator(locator);
		versionManager.setCredentialProvider(credentials);
		versionManager.setCheckCpuCompatibility(true);

		// Newest first: 2.1.0-DEV is listed, "10" is dropped as no version, and 3.0.0 is dropped
		// as unreleased.
		assertEquals("[2.1.0-DEV, 2.0.0, 1.5.0, 1.0.0]", versionManager.getAvailableFesaVersions().toString());
		// The latest version skips the DEV one, giving 2.0.0 even though 2.1.0-DEV is listed above
		// it.
		assertEquals("2.0.0", versionManager.getLatestFesaVersion().toString());
		// Adding the current user name to the admin list makes the unreleased 3.0.0 the latest.
		credentials.setAdminUsers("x," + credentials.getUserName());
		assertEquals("3.0.0", versionManager.getLatestFesaVersion().toString());
		assertEquals(new TreeSet<String>(Arrays.asList("cpu1", "cpu2")), versionManager.getFwkVersionFromVersion(new Version("2.0.0")).getCompatibleCpus());
		// A version with no framework folder gives null rather than an exception.
		assertNull(versionManager.getFwkVersionFromVersion(new Version("4.0.0")));
		assertEquals("1.0.0", versionManager.getLatestCodegenStandaloneVersion(false).toString());
		// The flag admits DEV codegen versions: false gives 1.0.0 and true gives 1.1.0-DEV.
		assertEquals("1.1.0-DEV", versionManager.getLatestCodegenStandaloneVersion(true).toString());

		BuildManager buildManager = new BuildManager();
		buildManager.setCpus("cpu1,cpu2");
		buildManager.setVersionManager(versionManager);
		FesaEntity v1 = entity(designXml("A", "1.0.0", ""));
		FesaEntity v2 = entity(designXml("B", "2.0.0", ""));
		// A uses 1.0.0 (cpu1) and B uses 2.0.0 (cpu1, cpu2). The intersection is cpu1, which is
		// restricted because it is smaller than the configured cpu1,cpu2.
		BuildManager.CpuSet cpus = buildManager.getCompatibleCpus(Arrays.asList(v1, v2));
		assertTrue(cpus.restricted);
		assertEquals(Arrays.asList("cpu1"), Arrays.asList(cpus.cpus));
		cpus = buildManager.getCompatibleCpus(Arrays.asList(v1, entity(designXml("C", "1.5.0", "")), v2));
		assertTrue(cpus.restricted);
		// Adding C at 1.5.0 (cpu2 only) empties the intersection, so no CPU is left and the set is
		// still restricted.
		assertEquals(0, cpus.cpus.length);
		cpus = buildManager.getCompatibleCpus(v1);
		assertTrue(cpus.restricted);
		assertEquals(Arrays.asList("cpu1"), Arrays.asList(cpus.cpus));
		cpus = buildManager.getCompatibleCpus(v2);
		// 2.0.0 supports both configured CPUs, so the set is not restricted and keeps the
		// configured order.
		assertFalse(cpus.restricted);
		assertEquals(Arrays.asList("cpu1", "cpu2"), Arrays.asList(cpus.cpus));
	}
}
