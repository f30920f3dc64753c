/*
 * Exercises LabDataBaseManager, taken from ServiceLocator, against a store folder that StubServer
 * serves over loopback HTTP, and checks its device configuration look-up against an in-memory H2
 * database. Each test gets a fresh workspace and store from TemporaryFolder, and setUp points
 * configdb.store and the int and pro REST properties at them before it fetches the manager.
 * Documents come from the labdb test resources. The tests check what the manager did either
 * through the data management client for an environment or by reading the store files and index
 * directly.
 */
package cern.fesa.control.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.Store;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.fesa.control.LabTestSupport;
import cern.fesa.control.database.LabDataBaseManager.DeviceConfiguration;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.stubs.StubServer;
import cern.fesa.utils.service.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * LabDataBaseManager from the Spring context against the config database stand-in (a store folder
 * per test) and the server stand-in; the device configuration against H2.
 */
public class LabDataBaseManagerTest {

	/**
	 * A new temporary root for each test keeps stores and workspaces from carrying over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;
	private File workspace;
	private File store;
	private LabDataBaseManager manager;

	/** Copies a file of src/test/resources/labdb to the workspace. */
	private FesaDocument copy(String resource, String path) throws IOException {
		// The path is relative to the workspace and follows the project layout, for example
		// MyDU/src/test/fec01/MyDU.instance.
		File file = new File(workspace, path);
		file.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/labdb/" + resource)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new FesaDocument(file);
	}

	private static FesaDataManagementService service(DbEnvironment environment) {
		// Goes to the database client for an environment without the manager, so tests can seed
		// data or read back what the manager stored.
		return FesaDataManagementClient.getInstance(environment).getDataManagementService();
	}

	private String deviceId(FesaDocument instance, String device) throws Exception {
		// Reads the document from disk again, so the ID seen is the one export wrote back into the
		// file.
		return ((InstantiationClass) instance.read()).getAnyDeviceElement(device).getAttribute("ID");
	}

	/**
	 * The code generator stand-in as framework 7.0.0 under the lab tests' resources folder, set
	 * before the Spring context loads.
	 */
	@BeforeClass
	public static void setUpFramework() throws IOException {
		File resources = new File(LabTestSupport.BASE, "fesa");
		File codegen = new File(resources, "fesa-fwk/7.0.0/bin/codegen");
		codegen.getParentFile().mkdirs();
		// Deleting first lets reruns recreate the link, because createSymbolicLink fails when the
		// link is already there.
		Files.deleteIfExists(codegen.toPath());
		// The target is the stubs module's codegen script, resolved from the working directory.
		Files.createSymbolicLink(codegen.toPath(), new File("../stubs/bin/codegen").getAbsoluteFile().toPath());
		// Reading LabTestSupport.BASE above has already run its static block, which set this same
		// path.
		System.setProperty("fesa.resources.location", resources.getPath());
	}

	@Before
	public void setUp() throws Exception {
		workspace = tmp.newFolder("workspace");
		store = tmp.newFolder("store");
		// The store is set before the server starts and before the manager is fetched, so both
		// work on this test's folder.
		System.setProperty("configdb.store", store.getPath());
		// The server accepts one user with one password, the same user that the seeding calls
		// pass.
		server = new StubServer(store, Map.of("ann", "pw"));
		int port = server.start();
		// The port is known only after start, so the REST URLs are set here; int and pro are two
		// path prefixes on the same server.
		System.setProperty("fesa.rest.int", "http://127.0.0.1:" + port + "/int/");
		System.setProperty("fesa.rest.pro", "http://127.0.0.1:" + port + "/pro/");
		// The cast reaches methods outside the DataBaseManager interface, such as
		// listFESADesignsInDB and getDeviceConfigurationUpdate.
		manager = (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void exportInstanceWritesDatabaseIds() throws Exception {
		copy("MyClass.design", "MyClass/src/MyClass.design");
		String deployUnit = Files.readString(copy("MyDU.deploy", "MyDU/src/MyDU.deploy").toPath());
		FesaDocument instance = copy("MyDU.instance", "MyDU/src/test/fec01/MyDU.instance");
		manager.setReleaseDatabase("DEV_GSI");
		// the database refuses an instance whose deploy unit it does not hold
		assertThrows(FesaException.class, () -> manager.export(instance));
		service(DbEnvironment.DEV_GSI).insertDeployment(deployUnit, "ann", "x86_64");
		service(DbEnvironment.INT_GSI).insertDeployment(deployUnit, "ann", "x86_64");
		// Once DEV and INT both hold the deploy unit, the instance export succeeds and writes
		// device IDs back into the local file.
		assertTrue(manager.export(instance));
		// the database gives DEV1 a new ID after the highest one it saw; DEV2 keeps its own
		assertEquals("8", deviceId(instance, "DEV1"));
		assertEquals("7", deviceId(instance, "DEV2"));

		// Clearing the IDs lets the same file go to INT as new, where numbering starts again;
		// afterwards DEV2's ID is empty.
		LabDataBaseManager.removeDeviceInstanceIDs(instance);
		assertEquals("", deviceId(instance, "DEV2"));
		manager.setReleaseDatabase("INT_GSI");
		assertTrue(manager.export(instance));
		// the deploy unit took ID 1
		assertEquals("2", deviceId(instance, "DEV1"));
		assertEquals("3", deviceId(instance, "DEV2"));

		// Removal is by server name; afterwards the INT database returns null for that unit.
		manager.removeInstantiationUnit("MyDU_M.fec01");
		assertNull(service(DbEnvironment.INT_GSI).extractInstantiationUnit("MyDU", "MyDU_M.fec01"));
		// only instances go through export(document)
		assertThrows(FesaException.class, () -> manager.export(new FesaDocument(workspace, "MyDU/src/MyDU.deploy")));
	}

	@Test
	public void exportDesignAndDeployUnitWithVersionCheck() throws Exception {
		FesaDocument design = copy("MyClass.design", "MyClass/src/MyClass.design");
		FesaDocument deployUnit = copy("MyDU.deploy", "MyDU/src/MyDU.deploy");
		manager.setReleaseDatabase("INT_GSI");
		// The design is exported first, then the deploy unit that refers to MyClass.
		assertTrue(manager.export(design, "x86_64"));
		assertTrue(manager.export(deployUnit, "x86_64"));
		File stored = new File(store, "int/equipment-model/MyClass/1.0.0.xml");
		// The stored design carries evaluated-value on its custom-types constants where one can be
		// computed: 4 and 10 for the first two, and none for the third.
		Element constants = XmlUtils.getChildElements(XmlUtils.buildDocument(stored).getDocumentElement(), "custom-types").get(0);
		assertEquals("4", XmlUtils.getChildElements(constants, "constant").get(0).getAttribute("evaluated-value"));
		assertEquals("10", XmlUtils.getChildElements(constants, "constant").get(1).getAttribute("evaluated-value"));
		assertFalse(XmlUtils.getChildElements(constants, "constant").get(2).hasAttribute("evaluated-value"));
		assertTrue(new File(store, "int/deploy-unit/MyDU/1.0.0.xml").exists());

		// the same version is in the database already
		assertThrows(FesaException.class, () -> manager.export(design, "x86_64"));
		// a development version is never exported
		Files.writeString(design.toPath(), Files.readString(design.toPath()).replace("1.0.0<", "1.1.0-DEV<"));
		// Replacing "1.0.0<" turns the version into 1.1.0-DEV, which is not yet in the database,
		// so this refusal comes from the DEV suffix and not from the duplicate check.
		assertThrows(FesaException.class, () -> manager.export(design, "x86_64"));
		// production takes deploy units from FESA 4.2.0 on only
		manager.setReleaseDatabase("PRO_GSI");
		// Replacing "7.0.0<" lowers the deploy unit's FESA version to 4.1.0, just below the 4.2.0
		// limit for production.
		Files.writeString(deployUnit.toPath(), Files.readString(deployUnit.toPath()).replace("7.0.0<", "4.1.0<"));
		assertThrows(FesaException.class, () -> manager.export(deployUnit, "x86_64"));
	}

	@Test
	public void exportDesignThroughSubsets() throws Exception {
		FesaDocument design = copy("SubClass.design", "SubClass/src/SubClass.design");
		manager.setReleaseDatabase("DEV_GSI");
		// Exporting this design writes SubClassLite.subset into the project's subset folder and
		// stores only the subset's class, so no SubClass folder appears in the store.
		assertTrue(manager.export(design, "x86_64"));
		assertTrue(new File(workspace, "SubClass/subset/SubClassLite.subset").exists());
		assertTrue(new File(store, "dev/equipment-model/SubClassLite/1.0.0.xml").exists());
		assertFalse(new File(store, "dev/equipment-model/SubClass").exists());
		manager.setReleaseDatabase("INT_GSI");
		assertTrue(manager.export(design, "x86_64"));
		assertTrue(new File(store, "int/equipment-model/SubClassLite/1.0.0.xml").exists());
		manager.setReleaseDatabase("DEV_GSI");

		// an instance of a deploy unit of that class: two instance subsets of one server
		FesaDocument deployUnit = copy("MyDU.deploy", "MyDU/src/MyDU.deploy");
		// Renaming MyClass to SubClass throughout makes the deploy unit refer to the design
		// exported above.
		Files.writeString(deployUnit.toPath(), Files.readString(deployUnit.toPath()).replace("MyClass", "SubClass"));
		assertTrue(manager.export(deployUnit, "x86_64"));
		// a subset that cannot be read is left out; the next one is still stored as its own kind
		assertTrue(manager.exportAllSubsets(deployUnit, List.of(new FesaDocument(workspace, "MyDU/subset/Gone.subset"),
				new FesaDocument(workspace, "MyDU/subset/SubClassLite.deploysubset")), "x86_64"));
		FesaDocument instance = copy("MyDU.instance", "MyDU/src/test/fec01/MyDU.instance");
		Files.writeString(instance.toPath(), Files.readString(instance.toPath()).replace("MyClass", "SubClass"));
		// Exporting the SubClass instance goes through its subsets; the ID the database stored for
		// DEV1 must equal the one written back into the local file.
		assertTrue(manager.export(instance));
		InstantiationClass stored = new InstantiationClass(XmlUtils.buildDocument(service(DbEnvironment.DEV_GSI).extractInstantiationUnit("MyDU", "MyDU_M.fec01")));
		assertEquals(stored.getAnyDeviceElement("DEV1").getAttribute("ID"), deviceId(instance, "DEV1"));
		// Reads the DEV store index directly; its first instance unit was stored in mode NORMAL.
		assertEquals("NORMAL", new Store(new File(store, "dev")).readIndex().instanceUnits.get(0).mode);

		// one generated instance subset on its own: stored once, in mode NORMAL too, no subsets of
		// the subset
		assertTrue(manager.export(new FesaDocument(workspace, "MyDU/src/test/fec01/subset/SubClassLite.instancesubset")));
		// Exporting a document that is itself a subset creates no nested subset folder.
		assertFalse(new File(workspace, "MyDU/src/test/fec01/subset/subset").exists());
		assertEquals("NORMAL", new Store(new File(store, "dev")).readIndex().instanceUnits.get(0).mode);
	}

	@Test
	public void listingsFromServer() throws Exception {
		FesaDocument design = copy("MyClass.design", "MyClass/src/MyClass.design");
		FesaDocument instance = copy("MyDU.instance", "MyDU/src/test/fec01/MyDU.instance");
		FesaDataManagementService pro = service(DbEnvironment.PRO_GSI);
		// MyClass is seeded straight into PRO as 1.0.0 and as 1.2.0, so the listing has to return
		// both versions as keys.
		pro.insertClassDesign(Files.readString(design.toPath()), "ann", "x86_64");
		pro.insertClassDesign(Files.readString(design.toPath()).replace("1.0.0<", "1.2.0<"), "ann", "x86_64");
		pro.insertDeployment(Files.readString(copy("MyDU.deploy", "MyDU/src/MyDU.deploy").toPath()), "ann", "x86_64");
		pro.insertInstantiationUnit(Files.readString(instance.toPath()), "ann", "NORMAL");

		manager.setReleaseDatabase("PRO_GSI");
		Map<String, LabDataBaseManager.DesignInfo> designs = manager.listFESADesignsInDB(design);
		assertEquals("[1.0.0, 1.2.0]", designs.keySet().toString());
		assertEquals("MyClass", designs.get("1.2.0").getName());

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// listFESADeviceInformationInDB reports on standard error, which is captured so the test
		// can look for the device name; the finally block restores it.
		System.setErr(new PrintStream(log, true));
		try {
			manager.listFESADeviceInformationInDB((InstantiationClass) instance.read());
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString(), log.toString().contains("DEV1"));

		// no REST service for the development database
		manager.setReleaseDatabase("DEV_GSI");
		// The DEV case gives an empty map rather than an exception.
		assertTrue(manager.listFESADesignsInDB(design).isEmpty());
		// no answer at all
		manager.setReleaseDatabase("INT_GSI");
		// Nothing listens on loopback port 1, so the request fails and the manager reports it as
		// FesaException.
		System.setProperty("fesa.rest.int", "http://127.0.0.1:1/");
		assertThrows(FesaException.class, () -> manager.listFESADeviceInformationInDB((InstantiationClass) instance.read()));
	}

	@Test
	public void deviceConfigurationFromDatabase() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the setup connections
		// close, so the manager's own connections still find the table.
		String url = "jdbc:h2:mem:controls;DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url, "sa", ""); Statement statement = connection.createStatement()) {
			statement.execute("CREATE SCHEMA CONTROLS");
			statement.execute("CREATE TABLE CONTROLS.DEVICE_TIMING_CONFIGURATION_V (DEVICE_NAME VARCHAR(64), ACCELERATOR_NAME VARCHAR(64),"
					+ " ACCELERATOR_ZONE_NAME VARCHAR(64), TIMING_GROUP VARCHAR(64), TIMING_GROUP_ID INT)");
		}
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				PreparedStatement insert = connection.prepareStatement("INSERT INTO CONTROLS.DEVICE_TIMING_CONFIGURATION_V VALUES (?, ?, ?, ?, ?)")) {
			// One row: DEV1 in accelerator SIS18, zone SIS18_RING, timing group TestWR with group
			// ID 1.
			insert.setString(1, "DEV1");
			insert.setString(2, "SIS18");
			insert.setString(3, "SIS18_RING");
			insert.setString(4, "TestWR");
			insert.setInt(5, 1);
			insert.executeUpdate();
		}
		System.setProperty("fesa.db.dev.url", url);
		System.setProperty("fesa.db.dev.user", "sa");
		System.setProperty("fesa.db.dev.password", "");
		// IFEXISTS=TRUE stops H2 from creating the database "none", so the INT connection fails
		// and the look-up at the end returns null.
		System.setProperty("fesa.db.int.url", "jdbc:h2:mem:none;IFEXISTS=TRUE");
		// The White Rabbit timing file from the test resources; for group TestWR the look-up gives
		// TestWR#3000.
		System.setProperty("fesa.timing.wr", getClass().getResource("/labdb/TimingConfigurationWR.xml").getPath());
		manager.setReleaseDatabase("DEV_GSI");

		// The look-up gets lower-case dev1 and still finds the row stored as DEV1.
		DeviceConfiguration first = manager.getDeviceConfigurationUpdate("dev1");
		assertEquals("SIS18", first.getAccelerator());
		assertEquals("SIS18_RING", first.getAcceleratorZone());
		assertEquals("TestWR#3000", first.getTimingConfiguration());
		// An unknown device gives a configuration whose accelerator is empty, not null.
		assertEquals("", manager.getDeviceConfigurationUpdate("DEV9").getAccelerator());
		// each look-up closes its connection
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				ResultSet sessions = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			sessions.next();
			// The count includes this query's own session, so 1 means no other connection was left
			// open.
			assertEquals(1, sessions.getInt(1));
		}

		manager.setReleaseDatabase("INT_GSI");
		assertNull(manager.getDeviceConfigurationUpdate("DEV1"));
	}
}
