/*
 * Exercises the release manager obtained from the service locator. A class release runs the
 * project's Makefile with release variables set. A navigator release copies the zip that
 * preparation left beside the instance into the deploy-unit release tree. The path getters, the
 * current environment and the release ordering are also checked against the shared root. Each
 * failure surfaces as a FesaException with a fixed message.
 */
package cern.fesa.control.release;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DefaultReleaseManagerTest {

	private final File ws = folder("release");
	/**
	 * The manager comes from ServiceLocator, so its settings are those of the loaded context; the
	 * assertions below show its release root is ROOT/releases.
	 */
	private final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

	@Test
	public void releaseRunsMakeWithReleaseParameters() throws Exception {
		FesaDocument a = design(ws, "A", "");
		// The recipe echoes four make variables into A/released, so that file reveals what release
		// passed. "1 1 PRO cpu1" means both skip flags were set to 1, CLASS_DEPS to PRO and CPU to
		// the cpu argument.
		write(new File(ws, "A/Makefile"), "all:\n\t@echo $(SKIP_SVN_SYNC_CHECK) $(SKIP_CODEGEN_SYNC_CHECK) $(CLASS_DEPS) $(CPU) > released\n");

		releaseManager.release(a, "cpu1", "", "fec1", false, false, null, false);

		assertEquals("1 1 PRO cpu1\n", read(new File(ws, "A/released")));
		// With the Makefile deleted, make fails, and release reports this as a FesaException
		// naming the document, the CPU and the FEC.
		new File(ws, "A/Makefile").delete();
		try {
			releaseManager.release(a, "cpu1", "", "fec1", false, false, null, false);
			fail();
		} catch (FesaException e) {
			assertEquals("Could not release " + a + " for CPU cpu1 on FEC fec1", e.getMessage());
		}
	}

	@Test
	public void releaseNavigatorCopiesPreparedZip() throws Exception {
		FesaDocument instance = instance(ws, "DU", "fec1", "");
		try {
			releaseManager.releaseNavigator(instance);
			fail();
		} catch (FesaException e) {
			assertTrue(e.getMessage().startsWith("Preparation for fec1.instance"));
		}
		// Any file named fec1.zip beside the instance counts as prepared; its content, here "zip",
		// is copied unchanged.
		write(new File(instance.getParentFile(), "fec1.zip"), "zip");

		releaseManager.releaseNavigator(instance);

		// The target is releases/fesa-deploy-unit/fecs/<DU>/, and the file name is the FEC name,
		// then the instance file name, then .zip: fec1 + fec1.instance + .zip.
		assertEquals("zip", read(new File(ROOT, "releases/fesa-deploy-unit/fecs/DU/fec1fec1.instance.zip")));
	}

	@Test
	public void locationsAndReleaseOrder() throws Exception {
		String releases = new File(ROOT, "releases").getPath() + File.separator;
		assertEquals(releases + "fesa-class/", releaseManager.getClassReleasePath());
		assertEquals(releases + "fesa-deploy-unit/", releaseManager.getDeployUnitReleasePath());
		assertEquals(new File(releases, "fesa-class"), releaseManager.getClassReleaseLocation());
		assertEquals(new File(releases, "fesa-deploy-unit"), releaseManager.getDeployUnitReleaseLocation());
		// Unlike the release paths, which end with the platform separator, the binary path is
		// joined with a literal forward slash.
		assertEquals(new File(ROOT, "binaries").getPath() + "/fesa-class/", releaseManager.getClassBinaryPath());
		assertEquals("Development", releaseManager.getCurrentReleaseEnvironment().getName());

		FesaDocument b = design(ws, "B", "");
		FesaDocument du = deploy(ws, "DU", "<classes>" + headers("class", "B") + "</classes>");
		FesaDocument instance = instance(ws, "DU", "fec1", "");
		// The input is given in reverse. sortForRelease puts the class first, then the deploy unit
		// that lists it, then the instance of that unit.
		assertEquals(Arrays.asList(b, du, instance), releaseManager.sortForRelease(new ArrayList<FesaDocument>(Arrays.asList(instance, du, b))));
	}
}
