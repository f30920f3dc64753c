/*
 * Checks the navigator lifecycle on a scratch workspace. Launching an instance before it is
 * prepared fails. Preparing writes a zip beside the instance, holding server.properties and, under
 * the class's name-and-version folder, its design, its generated view and the instance. Launching
 * then starts a program whose log is polled until it appears. Changing the instance's deploy-unit
 * version to one with no local project makes preparation fail, so prepare depends on the deploy
 * unit the instance names.
 */
package cern.fesa.control.navigator;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Test;

public class DefaultNavigatorManagerTest {

	private final File ws = folder("navigator");

	@Test
	public void prepareZipsDesignViewsAndInstanceThenLaunchLoadsIt() throws Exception {
		design(ws, "A", "");
		// The scheduling view sits under generated/xml so that prepare has a generated file to
		// pack; the entry list below shows it stored as A.1.0.0/ASchedulingView.xml.
		write(new File(ws, "A/generated/xml/ASchedulingView.xml"), "<scheduling-view/>");
		deploy(ws, "DU", "<classes>" + headers("class", "A") + "</classes>");
		FesaDocument instance = instance(ws, "DU", "fec1", "<classes><class name='A'/></classes>");
		NavigatorManager navigator = ServiceLocator.getService(NavigatorManager.class);
		try {
			navigator.launch(instance);
			fail();
		} catch (FesaException e) {
			assertEquals("Preparation for fec1.instance must be done before launching the navigator", e.getMessage());
		}

		File zip = navigator.prepare(instance);
		// The zip takes the instance file's base name and sits in the same folder: fec1.instance
		// gives fec1.zip.
		assertEquals(new File(instance.getParentFile(), "fec1.zip"), zip);
		try (ZipFile zipFile = new ZipFile(zip)) {
			List<String> entries = Collections.list(zipFile.entries()).stream().map(e -> e.getName()).collect(Collectors.toList());
			assertEquals("[server.properties, A.1.0.0/A.1.0.0.design, A.1.0.0/ASchedulingView.xml, A.1.0.0/fec1.instance]", entries.toString());
		}

		navigator.launch(instance);
		File log = new File(instance.getParentFile(), "navigator.log");
		// launch returns before the started program has written its log, so this waits at most 100
		// tries of 100 ms, about ten seconds, for navigator.log to exist.
		for (int i = 0; i < 100 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		// The log lists the program name, then its arguments: watchdir with the instance folder,
		// and load with the zip path. It then shows the zip being opened and its first entry read.
		assertTrue(read(log).startsWith("program navigator\nargument watchdir\nargument " + instance.getParent() + "\nargument load\nargument " + zip
				+ "\nzip " + zip + "\nentry server.properties\n"));

		// Raising the version in the instance's text points it at DU 2.0.0, for which no local
		// deploy unit exists.
		write(instance, read(instance).replace("<deploy-unit-version>1.0.0", "<deploy-unit-version>2.0.0"));
		try {
			navigator.prepare(instance);
			fail();
		} catch (FesaException e) {
			assertEquals("Unable to find local deploy unit: DU 2.0.0", e.getMessage());
		}
	}
}
