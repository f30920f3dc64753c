/*
 * Runs buildAll on a deploy unit whose class A composes class B, and checks what it leaves behind:
 * products under each project's build/cpu1, B's generated inherited view, and no run.sh in the fec
 * test folder. A second pass shows that a design failing validation stops the build before B's
 * make. The last test checks that a CPU the FESA version does not support is refused with an exact
 * message.
 */
package cern.fesa.control.build;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.junit.Test;

public class BuildManagerTest {

	private final File ws = folder("build");

	/** Fix, validate, synchronize and make each class (the composed one first), then the deploy unit. */
	@Test
	public void buildAllBuildsClassesThenDeployUnit() throws Exception {
		design(ws, "B", "<interface><acquisition><acquisition-property name='P'/></acquisition></interface>");
		design(ws, "A", "<relationships>" + headers("composition", "B") + "</relationships>");
		FesaDocument du = deploy(ws, "DU", "<classes>" + headers("class", "A", "B") + "</classes>");
		// This empty run.sh must be gone after the build; the assertion further down checks it.
		File runScript = write(new File(ws, "DU/src/test/fec1/run.sh"), "");
		BuildManager buildManager = ServiceLocator.getService(BuildManager.class);

		buildManager.buildAll(du, "cpu1", true);

		// A's product starts with its name, version and CPU, and marks its class dependencies as
		// LOCAL.
		assertTrue(read(new File(ws, "A/build/cpu1/A")).startsWith("A 1.0.0 cpu1\nclass dependencies: LOCAL"));
		// The deploy unit's product lists its classes in the order A, then B.
		assertTrue(read(new File(ws, "DU/build/cpu1/DU")).contains("class A 1.0.0\nclass B 1.0.0"));
		assertTrue(new File(ws, "B/generated/xml/BInheritedView.xml").exists());
		assertFalse(runScript.exists());

		// a design failing validation (a property named twice) stops the build before its make
		design(ws, "B", "<interface><acquisition><acquisition-property name='P'/><acquisition-property name='P'/></acquisition></interface>");
		// B's old product is deleted first, so that its absence afterwards proves make never ran
		// for B.
		new File(ws, "B/build/cpu1/B").delete();
		try {
			buildManager.buildAll(du, "cpu1", true);
			fail();
		} catch (FesaException e) {
			// The message ends with the invalid design's file name.
			assertTrue(e.getMessage().endsWith("B.design' is not valid."));
		}
		assertFalse(new File(ws, "B/build/cpu1/B").exists());
	}

	@Test
	public void cpuNotInFrameworkIsRefused() throws Exception {
		FesaDocument du = deploy(ws, "DU2", "<classes/>");
		try {
			ServiceLocator.getService(BuildManager.class).buildAll(du, "cpu3", true);
			fail();
		} catch (FesaException e) {
			// FESA 3.0.0 with cpu3 must give exactly this message.
			assertEquals("FESA version 3.0.0 is not compatible with CPU cpu3", e.getMessage());
		}
	}
}
