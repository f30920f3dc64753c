/*
 * Checks the navigator manager from the lab context, in the call order it requires: launch fails
 * until prepare has packed the instance, and then launch runs the FEX for that instance's FESA
 * version. The test builds a workspace with one class design, one instance and its timing file,
 * and links the navigator script from the stubs module as the fex executable under the base
 * folder. It then reads back the zip entries and the log that the script writes beside the
 * instance.
 */
package cern.fesa.control.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.LabTestSupport;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * FEX through the lab context: prepare packs the instance with its class designs, launch starts the
 * FEX stand-in (stubs/bin/navigator, linked as fex under the location the context names).
 */
public class LabNavigatorManagerTest {

	@Test
	public void prepareZipsInstanceWithDesignsAndLaunchStartsFex() throws Exception {
		File workspace = LabTestSupport.newWorkspace("navigator");
		LabTestSupport.design(workspace, "Cls", "7.0.0", "");
		FesaDocument instance = LabTestSupport.instance(workspace, "DU", "fec1", "Cls", "7.0.0", "<device-instance name=\"D1\"/>");
		// The timing file sits beside the instance and is named after the FEC; its timing-network
		// value ends up as tgmNetworkName in server.properties.
		LabTestSupport.write(new File(instance.getParentFile(), "fec1Timing.xml"), "<fec-timing><timing-network>NET1</timing-network></fec-timing>");
		File fex = new File(LabTestSupport.BASE, "fex/7.0.0/fex");
		fex.getParentFile().mkdirs();
		fex.delete();
		// Deleting first lets reruns recreate the link; the folder 7.0.0 matches the FESA version
		// of the instance.
		Files.createSymbolicLink(fex.toPath(), new File("../stubs/bin/navigator").getAbsoluteFile().toPath());
		NavigatorManager navigator = ServiceLocator.getService(NavigatorManager.class);

		try {
			navigator.launch(instance);
			fail("launch before prepare");
		} catch (FesaException e) {
			assertTrue(e.getMessage().startsWith("Preparation for fec1.instance must be done before launching the FEX."));
		}

		File zip = navigator.prepare(instance);
		// The zip sits beside the instance and is named after the deploy unit and the FEC joined
		// by an underscore, so DU and fec1 give DU_fec1.zip.
		assertEquals(new File(instance.getParentFile(), "DU_fec1.zip"), zip);
		try (ZipFile zipFile = new ZipFile(zip)) {
			List<String> entries = new ArrayList<String>();
			Collections.list(zipFile.entries()).forEach(entry -> entries.add(entry.getName()));
			// server.properties comes first, then a folder named class.version holding the design
			// and the instance.
			assertEquals(List.of("server.properties", "Cls.1.0.0/Cls.1.0.0.design", "Cls.1.0.0/fec1.instance"), entries);
			Properties properties = new Properties();
			properties.load(zipFile.getInputStream(zipFile.getEntry("server.properties")));
			assertEquals("NET1", properties.getProperty("tgmNetworkName"));
		}

		// a later prepare for an instance of another FESA version leaves launch with this instance's FEX
		navigator.prepare(LabTestSupport.instance(workspace, "DU", "fec2", "Cls", "8.0.0", "<device-instance name=\"D2\"/>"));
		File log = new File(instance.getParentFile(), "fex.log");
		navigator.launch(instance);
		// The FEX runs in its own process, so the test polls for fex.log up to 100 times at 100
		// ms, ten seconds in all.
		for (int i = 0; i < 100 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		// The script logs its program name, each argument and then each entry of the zip it was
		// given; the path is that of the fec1 zip, although the fec2 instance was prepared last.
		assertEquals(List.of("program fex", "argument --config=dev", "argument --args", "argument " + zip.getAbsolutePath(),
				"argument --vmargs=-Dcmw.directory.client.serverList=cmwdev00a.lab.example:7500", "zip " + zip.getAbsolutePath(),
				"entry server.properties", "entry Cls.1.0.0/Cls.1.0.0.design", "entry Cls.1.0.0/fec1.instance"),
				Files.readAllLines(log.toPath()));
	}
}
