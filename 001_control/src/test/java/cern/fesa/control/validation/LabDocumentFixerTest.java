/*
 * Checks that the document fixer from the service locator clears the {{}} instance value of a
 * field whose design default is {{}}, and that it does so only once a workspace location is set.
 * The test writes one design and one instance into a temporary workspace. It runs the fixer first
 * without the workspace property, where it must return ok, leave the file's bytes untouched and
 * log why on standard error. It then sets the property and runs the fixer again. The @After method
 * clears that system property.
 */
package cern.fesa.control.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.LabTestSupport;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.service.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The lab fix through the context's document fixer: instance values of fields whose design default
 * is {{}} are cleared, which needs the workspace to find the design.
 */
public class LabDocumentFixerTest {

	/**
	 * Runs even when an assertion fails, so the workspace location set midway through the test
	 * never carries over into other tests in the same JVM.
	 */
	@After
	public void closeWorkspace() {
		System.clearProperty(ResourcesPlugin.WORKSPACE_LOCATION);
	}

	@Test
	public void fixClearsEmptyStringDefaultsWithWorkspaceAndLeavesFileAloneWithout() throws Exception {
		File workspace = LabTestSupport.newWorkspace("fixer");
		// Field t has the {{}} default that the fixer acts on; u has a non-empty default, so its
		// instance value is expected to stay as written.
		LabTestSupport.design(workspace, "Cls", "7.0.0", "<data><device-data><configuration>\n"
				+ "<field name=\"t\"><array type=\"char\"/><default>{{}}</default></field>\n"
				+ "<field name=\"u\"><array type=\"char\"/><default>{{a}}</default></field>\n</configuration></device-data></data>");
		// D1's t holds {{}} and should come out empty; D2's t holds {{x}} and D1's u holds {}, and
		// both are expected to survive the fix unchanged.
		FesaDocument instance = LabTestSupport.instance(workspace, "DU", "fec1", "Cls", "7.0.0",
				"<device-instance name=\"D1\"><configuration><t><value>{{}}</value></t><u><value>{}</value></u></configuration></device-instance>\n"
						+ "<device-instance name=\"D2\"><configuration><t><value>{{x}}</value></t></configuration></device-instance>");
		// Raw bytes taken before any fix, so the first run can be shown to have written nothing at
		// all.
		byte[] original = Files.readAllBytes(instance.toPath());
		DocumentFixer fixer = ServiceLocator.getService(DocumentFixer.class);

		// Without a workspace the design cannot be found: the file stays as it was and the log says why
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The print stream flushes automatically, so everything the fixer prints is in the buffer
		// when log.toString() is read below.
		System.setErr(new PrintStream(log, true));
		try {
			assertTrue(fixer.fix(instance).isOk());
		} finally {
			// Restored in finally so a failing fix cannot leave System.err pointing at the buffer
			// for the rest of the run.
			System.setErr(err);
		}
		assertEquals(new String(original), new String(Files.readAllBytes(instance.toPath())));
		assertTrue(log.toString(), log.toString().contains("Eclipse workspace is not usable from the command line."));

		// With the workspace location set, the fixer can now find the design of Cls and apply its
		// defaults.
		System.setProperty(ResourcesPlugin.WORKSPACE_LOCATION, workspace.getPath());
		assertTrue(fixer.fix(instance).isOk());
		// Read back from disk, so the assertions see what the fixer wrote, not an in-memory copy.
		InstantiationClass fixed = (InstantiationClass) instance.read();
		Element d1 = fixed.getAnyDeviceElement("D1");
		Element d2 = fixed.getAnyDeviceElement("D2");
		assertEquals("", fixed.getSingleElement(d1, "configuration/t/value").getTextContent());
		assertEquals("{}", fixed.getSingleElement(d1, "configuration/u/value").getTextContent());
		assertEquals("{{x}}", fixed.getSingleElement(d2, "configuration/t/value").getTextContent());
	}
}
