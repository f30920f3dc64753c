/*
 * Checks the static LabReleaseDBInfos look-ups against one StubServer shared by all tests in the
 * class. setUp seeds the production environment through the data management client into a
 * class-level temporary store, starts the server on that same folder, and points
 * fesa.releasedb.url at its production path, so the look-ups read what was seeded. One test asks
 * for names that exist, the other for names that don't, which give false or null and no exception.
 */
package cern.fesa.control.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.fesa.stubs.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LabReleaseDBInfos against the server stand-in, over a production store holding a class, a deploy
 * unit of it and an instance unit.
 */
public class LabReleaseDBInfosTest {

	@ClassRule
	public static TemporaryFolder store = new TemporaryFolder();

	private static StubServer server;

	private static String read(String resource) throws IOException {
		try (InputStream in = LabReleaseDBInfosTest.class.getResourceAsStream("/labdb/" + resource)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// The store is set before the client is used, so the seeded class, deploy unit and
		// instance land in this class's temporary folder.
		System.setProperty("configdb.store", store.getRoot().getPath());
		FesaDataManagementService pro = FesaDataManagementClient.getInstance(FesaDataManagementClient.DbEnvironment.PRO_GSI)
				.getDataManagementService();
		pro.insertClassDesign(read("MyClass.design"), "ann", "x86_64");
		pro.insertDeployment(read("MyDU.deploy"), "ann", "x86_64");
		pro.insertInstantiationUnit(read("MyDU.instance"), "ann", "NORMAL");
		// The server starts only after seeding, with no users, and serves the same root folder.
		server = new StubServer(store.getRoot(), Map.of());
		System.setProperty("fesa.releasedb.url", "http://127.0.0.1:" + server.start() + "/pro/csco-data/v1/fesa/");
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	@Test
	public void lookups() {
		assertTrue(LabReleaseDBInfos.isClassInDB("MyClass", "1.0.0"));
		// A null version still finds MyClass; its first entry carries FESA version 7.0.0.
		assertEquals("7.0.0", LabReleaseDBInfos.getClassData("MyClass", null)[0].getFesaVersion());
		assertTrue(LabReleaseDBInfos.isDUInDB("MyDU", "1.0.0"));
		assertEquals("1.0.0", LabReleaseDBInfos.getDUData("MyDU", "1.0.0")[0].getVersion());
		LabReleaseDBInfos.fesaDUClassData[] classes = LabReleaseDBInfos.getDUClassData("MyDU", "1.0.0");
		assertEquals("MyClass", classes[0].getName());
		// The deploy unit holds exactly one class.
		assertEquals(1, classes.length);
		assertTrue(LabReleaseDBInfos.isInstanceInDB("MyDU", "fec01"));
		assertTrue(LabReleaseDBInfos.isDeviceInDB("DEV1"));
		LabReleaseDBInfos.fesaDeviceData device = LabReleaseDBInfos.getDeviceData("DEV1")[0];
		// For DEV1 the device data gives the instance unit's server name, the accelerator and the
		// class version.
		assertEquals("MyDU_M.fec01", device.getServerName());
		assertEquals("SIS18", device.getAccelerator());
		assertEquals("1.0.0", device.getClassversion());
	}

	@Test
	public void unknownNames() {
		assertFalse(LabReleaseDBInfos.isClassInDB("MyClass", "9.0.0"));
		// A null version with an unknown name gives false.
		assertFalse(LabReleaseDBInfos.isDUInDB("Other", null));
		assertFalse(LabReleaseDBInfos.isInstanceInDB("MyDU", "fec99"));
		assertFalse(LabReleaseDBInfos.isDeviceInDB("DEV9"));
		assertNull(LabReleaseDBInfos.getClassData("Other", "1.0.0"));
		assertNull(LabReleaseDBInfos.getDUData("Other", null));
		assertNull(LabReleaseDBInfos.getDUClassData("Other", "1.0.0"));
		assertNull(LabReleaseDBInfos.getDeviceData("DEV9"));
	}
}
