/*
 * Exports FESA class designs, deploy units, instances and their generated subset files into one of
 * three configuration databases through a data management client, and queries those databases over
 * a REST service and a direct JDBC connection. The static environment string, set by
 * setReleaseDatabase, picks the target in each export, lookup and removal, while the three service
 * fields are rebound from the client at the start of each single-document export. Both export
 * methods first ask isSubsetDefined whether the governing class design declares subsets; if so,
 * generateSubsetsAndExport creates subset files and exportAllSubsets inserts those instead of the
 * document. After an instance is inserted, the stored copy is read back and updateLocalEntity
 * copies device IDs missing locally into the file. getDeviceConfigurationUpdate reads accelerator,
 * zone and timing group of a device over JDBC and resolves the group's code from a WR timing XML
 * file held in a static field.
 */
package cern.fesa.control.database;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.domain.InstantiationUnitDefinition;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.ConstantsView;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.xpath.XPathAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The data base manager implementation for lab exports.
 */
public class LabDataBaseManager implements DataBaseManager, InitializingBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(LabDataBaseManager.class);

	/**
	 * Last client environment chosen by setReleaseDatabase; it only decides whether the service
	 * fields need rebuilding, while the export and lookup branches follow the static environment
	 * string instead.
	 */
	private FesaDataManagementClient.DbEnvironment dbEnvironment;

	/**
	 * Source of the user name sent with every insert call; it is set through setCredentialProvider
	 * and read on each export path without any fallback.
	 */
	private CredentialProvider credentialProvider;

	/**
	 * Mode argument sent with every instantiation unit insert, in both the single-document and the
	 * subset export paths.
	 */
	private static final String MODE = "NORMAL";

	/**
	 * Attribute that prepareForExport writes onto each non-string design constant, holding its
	 * evaluated value, before a class design is sent.
	 */
	private static final String EVALUATED_VALUE_ATTR = "evaluated-value";

	/**
	 * Service clients for the three databases. They are assigned in updateDataManagementService
	 * and again at the start of both export methods, so methods that use them without binding them
	 * first, such as removeInstantiationUnit and exportAllSubsets, depend on one of those having
	 * run earlier.
	 */
	private FesaDataManagementService dataManagementServiceDev;

	private FesaDataManagementService dataManagementServiceInt;

	private FesaDataManagementService dataManagementServicePro;

	// Xpath for server name
	private static final String XPATH_SERVER_NAME = "instantiation-unit/information/server-name";

	// Xpath for deploy unit name
	private static final String XPATH_DU_NAME = "instantiation-unit/information/deploy-unit-name";

	// Xpath for the subset interfaces of a class design
	private static final String XPATH_SUBSETS = "equipment-model/interface/subset-interfaces/subset";

	/**
	 * Static, so one value is shared by every instance of this class. setReleaseDatabase sets it
	 * to Development, Integration or Production, and every environment branch in this class
	 * compares against those strings; a release name it does not know leaves the previous value in
	 * place.
	 */
	private static String environment = "Development";

	/**
	 * Parsed WR timing configuration, reloaded by getDeviceConfigurationUpdate on each call and
	 * read by getTimingGroupCode; when the file cannot be parsed it holds null, and every timing
	 * group code then comes out empty.
	 */
	private static Document WRTimingConfigurationdocument = null;

	/*
	 * Load the Oracle JDBC driver
	 */
	static {
		// Registers the Oracle JDBC driver once per class load so that DriverManager can resolve
		// the Oracle URLs held by DBEnv. A missing driver is only printed here; it surfaces later
		// as an SQLException when getDeviceConfigurationUpdate opens its connection.
		try {
			Class.forName("oracle.jdbc.OracleDriver");

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one GET with a freshly created client and returns the raw response whatever its
	 * status; 503 and 408 are only logged here and left to the caller to judge. Any exception
	 * during the request is logged and null is returned, which makes the caller's status read
	 * throw inside its own try block, so the caller reports a FesaException.
	 */
	private static HttpResponse getUrl(String url) {

		HttpResponse response = null;
		try {
			LOGGER.debug("Check FESA database REST API: " + url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			LOGGER.debug("FESA DB REST request status code: " + statusCode);
			if (statusCode == 503) {
				LOGGER.error("FESA DB REST server unavailable: " + url);
			} else if (statusCode == 408) {
				LOGGER.error("FESA DB REST server request time-out: " + url);
			}
		} catch (Exception e) {
			LOGGER.info("Error accessing REST interface of FESA database: " + url);
			LOGGER.error(e.getMessage());
		}
		return response;

	}

	/**
	 * Returns the version the REST service reports, or null when the design is absent. Only the
	 * exact body "[]" counts as absent. A non-200 status, a null response from getUrl or an
	 * unreadable body throws, so "service failed" is not taken for "not found".
	 */
	private static Version evaluateResponse(HttpResponse response, Version currentVersion) throws FesaException {
		try {
			String res = "";
			int statusCode = response.getStatusLine().getStatusCode();
			LOGGER.debug("FESA DB REST request status code: " + statusCode);
			if (statusCode == 200) {

				// Reads the whole body into one string, joining lines without any separator, so
				// the test below compares against the compact text of an empty JSON array.
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				while ((line = rd.readLine()) != null) {
					res += line;
				}
				LOGGER.debug(res);
				String name = "";
				String fesaVersion = "";
				int versionMajor = -1;
				int versionMinor = -1;
				int versionTiny = -1;

				// With several array elements each is logged and the loop keeps overwriting the
				// fields, so the returned version is that of the last element. A missing key makes
				// getInt or getString throw, which the catch below turns into a FesaException.
				if (!res.equals("[]")) {
					JSONArray arr = new JSONArray(res);

					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						name = obj.getString("name");
						versionMajor = obj.getInt("versionMajor");
						versionMinor = obj.getInt("versionMinor");
						versionTiny = obj.getInt("versionTiny");
						fesaVersion = obj.getString("fesaVersion");
						LOGGER.info("Found in DB: " + name + " (" + versionMajor + "." + versionMinor + "."
								+ versionTiny + "), FESA version: " + fesaVersion);

					}
					return new Version(versionMajor, versionMinor, versionTiny);

				} else {
					LOGGER.error("FESA design {} ({}.{}.{}) is not in the database ({}).", name,
							currentVersion.major, currentVersion.minor, currentVersion.tiny,
							environment);
					return null;
				}
			} else {
				LOGGER.error("REST server connection problem: {}", statusCode);
				throw new FesaException("REST server connection problem: " + statusCode);
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException("FESA DB REST check failed: " + e.getMessage(), e);
		}

	}

	/**
	 * Throws when the database already holds a version that greaterOrEqual reports at or above the
	 * workspace version, for example 1.2.3 stored against 1.2.3 in the workspace. A null database
	 * version, meaning the design was not found, passes without any check.
	 */
	private static void evaluateVersions(String name, Version versionInDB, Version currentVersion)
			throws FesaException {
		if (versionInDB != null) {
			if (versionInDB.greaterOrEqual(currentVersion)) {
				LOGGER.error("FESA design {} ({}.{}.{}) is already in the database ({}).", name,
						versionInDB.major, versionInDB.minor, versionInDB.tiny,
						environment);
				LOGGER.error(
						"Please adapt the versions in the current FESA design in the workspace prior to the database export.");
				throw new FesaException(
						"FESA design " + name + " (" + currentVersion.major + "." + currentVersion.minor + "."
								+ currentVersion.tiny + ") is already in the database (" + environment + ").");

			}
		}

	}

	/**
	 * Fails the export when the REST service already holds this class or deploy unit at an equal
	 * or higher version. Lookup failures are also rethrown as FesaException. Other documents, such
	 * as subsets, have no resource path and are not looked up.
	 */
	private static void designVersionDBCheck(FesaDocument fesaDocument, String environment) throws FesaException {
		// Picks the REST base URL from a system property with a built-in default per environment.
		// Development returns at once, so no check is made there; an environment matching none of
		// the branches leaves the base empty, and the paths below are then built without a host.
		String baseURL = "";
		// The parameter, not the static field, picks the base URL here, while the log messages in
		// evaluateResponse and evaluateVersions print the static field; the callers in this class
		// pass the field itself, so both agree.
		if (environment == "Development") {
			// TODO for now no Rest API for dev DB available
			LOGGER.info("No REST API for database checks in development environment available.");
			return;
		} else if (environment == "Integration") {
			baseURL = System.getProperty("fesa.rest.int", "https://rest-int.example/");
		} else if (environment == "inUse" || environment == "Production") {
			baseURL = System.getProperty("fesa.rest.pro", "https://rest-pro.example/");
		}
		try {
			String url = baseURL;
			DesignClass fesaClass = null;
			DeployUnit fesaDU = null;
			// The version compared at the end is taken from the entity as read, before its
			// concrete type is checked.
			FesaEntity entity = fesaDocument.read();

			Version currentVersion = entity.getVersion();

			String name = "";
			int major = -1;
			int minor = -1;
			int tiny = -1;
			// For a class design the URL carries the name and all three version parts, so the
			// service answers for that exact version only, not for the whole version history.
			if (fesaDocument.isDesignClass()) {
				fesaClass = (DesignClass) entity;

				// Builds e.g. fesa/client/v1/equipment-model/MyClass/1/2/3 from the name and
				// version parts.
				url += "fesa/client/v1/equipment-model/";
				name = fesaClass.getName();
				url += name;
				url += "/";
				major = fesaClass.getVersion().major;
				url += Integer.toString(major);
				url += "/";
				minor = fesaClass.getVersion().minor;
				url += Integer.toString(minor);
				url += "/";
				tiny = fesaClass.getVersion().tiny;
				url += Integer.toString(tiny);

			} else if (fesaDocument.isDeployUnit()) {
				fesaDU = (DeployUnit) entity;
				url += "fesa/client/v1/deploy-unit/";
				name = fesaDU.getName();
				url += name;
				url += "/";
				major = fesaDU.getVersion().major;
				url += Integer.toString(major);
				url += "/";
				minor = fesaDU.getVersion().minor;
				url += Integer.toString(minor);
				url += "/";
				tiny = fesaDU.getVersion().tiny;
				url += Integer.toString(tiny);

				// Now also check all classes of this device design for existence in database
				String classUrl = baseURL;
				// Each class the deploy unit lists is looked up only to log whether it is stored;
				// its absence does not stop the export, but a failed lookup does, since
				// evaluateResponse throws for any non-200 status.
				List<DesignClassHeader> fesaClasses = fesaDU.getClasses();
				for (DesignClassHeader classHeader : fesaClasses) {
					classUrl = baseURL;
					classUrl += "fesa/client/v1/equipment-model/";
					classUrl += classHeader.getName();
					classUrl += "/";
					classUrl += Integer.toString(classHeader.getVersion().major);
					classUrl += "/";
					classUrl += Integer.toString(classHeader.getVersion().minor);
					classUrl += "/";
					classUrl += Integer.toString(classHeader.getVersion().tiny);
					LOGGER.trace("Check class URL: " + classUrl);
					HttpResponse response = getUrl(classUrl);
					Version versionInDB = evaluateResponse(response, classHeader.getVersion());
					if (versionInDB != null) {
						// No evaluation of versions here
						LOGGER.info("FESA class design is in database: " + classHeader.getName() + " ("
								+ versionInDB.major + "." + versionInDB.minor + "." + versionInDB.tiny
								+ ")");

					}
				}

			}

			// Only class designs and deploy units extend the URL, so an unchanged URL means this
			// document type has no lookup and the check ends without sending a request.
			if (url.equals(baseURL)) {
				return;
			}
			HttpResponse response = getUrl(url);
			// Only the document's own version is compared; null means the design is new to the
			// database and the export proceeds.
			Version versionInDB = evaluateResponse(response, currentVersion);
			if (versionInDB != null) {
				evaluateVersions(name, versionInDB, currentVersion);
			}
		} catch (Exception e) {
			// Every failure, including the version conflict thrown by evaluateVersions, is
			// rethrown with only its message, so callers see the reason but not the original
			// exception as cause.
			LOGGER.error(e.getMessage());
			throw new FesaException(e.getMessage());
		}
	}

	/**
	 * One row of the design listing: name, design version, FESA version parsed from its string
	 * form, and description. It is an inner class, so instances are created only through a
	 * LabDataBaseManager object, as listFESADesignsInDB does.
	 */
	public class DesignInfo {
		String name = "";
		Version version = null;
		Version fesaVersion = null;
		String description = "";

		DesignInfo(String name, Version version, Version fesaVersion, String description) {
			this.name = name;
			this.version = version;
			this.fesaVersion = fesaVersion;
			this.description = description;
		}

		public String getName() {
			return this.name;
		}

		public Version getVersion() {
			return this.version;
		}

		public Version getFesaVersion() {
			return this.fesaVersion;
		}

		public String getDescription() {
			return this.description;
		}
	}

	/**
	 * Queries the REST service by name only, without a version, so all stored versions come back.
	 * For a class design each subset name adds a URL; the TreeSet sorts them and drops duplicates.
	 * Results go into one map keyed by the version string, so equal versions from different URLs
	 * overwrite each other, and keys sort as text, placing 1.10.0 before 1.2.0.
	 */
	public Map<String, DesignInfo> listFESADesignsInDB(FesaDocument fesaDocument) throws FesaException {
		Map<String, DesignInfo> versionsInDB = new TreeMap<String, DesignInfo>();
		String baseURL = "";
		if (environment == "Development") {
			// TODO for now no Rest API for dev DB available
			LOGGER.info("No REST API for database checks in development environment available.");
			return versionsInDB;
		} else if (environment == "Integration") {
			baseURL = System.getProperty("fesa.rest.int", "https://rest-int.example/");
		} else if (environment == "inUse" || environment == "Production") {
			baseURL = System.getProperty("fesa.rest.pro", "https://rest-pro.example/");
		}
		try {
			String url = baseURL;
			DesignClass fesaClass = null;
			DeployUnit fesaDU = null;
			FesaEntity entity = fesaDocument.read();

			String name = "";

			Set<String> urls = new TreeSet<String>();
			if (fesaDocument.isDesignClass()) {
				fesaClass = (DesignClass) entity;

				url += "fesa/client/v1/equipment-model/";
				name = fesaClass.getName();
				url += name;
				urls.add(url);
				SortedSet<String> subsets = fesaClass.getSubsetNames();
				if (subsets != null) {
					for (String s : subsets) {
						url = baseURL;
						url += "fesa/client/v1/equipment-model/";
						url += s;
						urls.add(url);
					}
				}
			} else if (fesaDocument.isDeployUnit()) {
				fesaDU = (DeployUnit) entity;
				url += "fesa/client/v1/deploy-unit/";
				name = fesaDU.getName();
				url += name;
				urls.add(url);
			}

			// After each 200 response the whole map gathered so far is printed, so rows found
			// under earlier URLs are printed again. A non-200 status is logged and the loop goes
			// on with the next URL rather than failing.
			for (String u : urls) {
				LOGGER.info("");
				LOGGER.info("Check FESA DB via REST API: {}", u);
				HttpResponse response = getUrl(u);
				String res = "";
				int statusCode = response.getStatusLine().getStatusCode();
				LOGGER.debug("FESA DB REST request status code: " + statusCode);
				if (statusCode == 200) {

					BufferedReader rd = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent()));
					String line = "";
					while ((line = rd.readLine()) != null) {
						res += line;
					}
					LOGGER.debug(res);
					// Any body other than the exact empty array text is parsed; a missing key
					// throws and aborts the whole listing through the outer catch, which rethrows
					// it as a FesaException.
					if (!res.equals("[]")) {
						// Print header
						String msg = String.format("%-30s %-8s | FESA3 %-7s | %-100s", "Name", "Version", "Version",
								"Description");
						LOGGER.info(msg);

						JSONArray arr = new JSONArray(res);

						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							name = obj.getString("name");
							int versionMajor = obj.getInt("versionMajor");
							int versionMinor = obj.getInt("versionMinor");
							int versionTiny = obj.getInt("versionTiny");
							String fesaVersion = obj.getString("fesaVersion");
							String description = obj.getString("description");
							String version = versionMajor + "." + versionMinor + "." + versionTiny;
							versionsInDB.put(version, new DesignInfo(name, new Version(
									versionMajor, versionMinor, versionTiny), new Version(fesaVersion), description));

						}
						for (Map.Entry<String, DesignInfo> entry : versionsInDB.entrySet()) {
							msg = String.format("%-30s %-7s | FESA3 %-7s | %-100s", entry.getValue().getName(),
									entry.getValue().getVersion(), entry.getValue().getFesaVersion(),
									entry.getValue().getDescription());
							LOGGER.info(msg);
						}

					} else {
						LOGGER.info("No result for " + u + ".");
						LOGGER.info("Nothing found in the database for " + name + ".");
					}
				} else {
					LOGGER.error("Bad result for " + u + ". (Status code: " + statusCode + ")");
					LOGGER.error(
							"Please check availability of REST service with the ACO services group");
				}

			}

			return versionsInDB;

		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException(e.getMessage());
		}

	}

	/**
	 * Prints the devices stored for one instance, addressed by deploy unit name and FEC name, for
	 * example fesa/client/v1/instance-unit/MyDU/fec01/device. Nothing is returned; the results go
	 * to the log only, and a non-200 status is logged without throwing.
	 */
	public void listFESADeviceInformationInDB(InstantiationClass instance) throws FesaException {
		String baseURL = "";
		if (environment == "Development") {
			// TODO for now no Rest API for dev DB available
			LOGGER.info("No REST API for database checks in development environment available.");
			return;
		} else if (environment == "Integration") {
			baseURL = System.getProperty("fesa.rest.int", "https://rest-int.example/");
		} else if (environment == "inUse" || environment == "Production") {
			baseURL = System.getProperty("fesa.rest.pro", "https://rest-pro.example/");
		}
		try {
			String url = baseURL;
			url += "fesa/client/v1/instance-unit/";
			String duName = instance.getDeployUnitName();

			url += duName;

			String fecName = instance.getFecName();
			url += "/";
			url += fecName;
			url += "/";
			url += "device";

			LOGGER.info("");
			LOGGER.info("Check FESA DB via REST API: {}", url);
			HttpResponse response = getUrl(url);
			String res = "";
			int statusCode = response.getStatusLine().getStatusCode();
			LOGGER.debug("FESA DB REST request status code: " + statusCode);
			if (statusCode == 200) {

				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				while ((line = rd.readLine()) != null) {
					res += line;
				}
				LOGGER.debug(res);
				if (!res.equals("[]")) {

					String msg = String.format(
							"%-50s [%-8s]: %-10s %-30s| %-20s (%-2s.%-2s.%-2s)| %-15s| %-15s| %-15s",
							"Nomen", "DB ID", "FEC", "Servername", "FESA class", "M", "m", "t",
							"accelerator", "acceleratorZone", "timingDomain");
					LOGGER.info(msg);

					JSONArray arr = new JSONArray(res);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						if (obj == null) {
							continue;
						}

						// Defaults that remain when a key is absent or JSON null: empty strings
						// and -1, so a device without a class version prints -1 for each of its
						// three parts.
						String deviceName = "";
						String serverName = "";
						String deviceFecName = "";
						String className = "";
						String accelerator = "";
						String acceleratorZone = "";
						String timingDomain = "";
						int dbId = -1;
						int classVersionMajor = -1;
						int classVersionMinor = -1;
						int classVersionTiny = -1;

						if (!obj.isNull("deviceName")) {
							deviceName = obj.getString("deviceName");
						}
						if (!obj.isNull("serverName")) {
							serverName = obj.getString("serverName");
						}

						if (!obj.isNull("fecName")) {
							deviceFecName = obj.getString("fecName");
						}

						if (!obj.isNull("className")) {
							className = obj.getString("className");
						}
						if (!obj.isNull("classVersionMajor")) {
							classVersionMajor = obj.getInt("classVersionMajor");
						}
						if (!obj.isNull("classVersionMinor")) {
							classVersionMinor = obj.getInt("classVersionMinor");
						}
						if (!obj.isNull("classVersionTiny")) {
							classVersionTiny = obj.getInt("classVersionTiny");
						}

						if (!obj.isNull("accelerator")) {
							accelerator = obj.getString("accelerator");
						}
						if (!obj.isNull("acceleratorZone")) {
							acceleratorZone = obj.getString("acceleratorZone");
						}
						if (!obj.isNull("timingDomain")) {
							timingDomain = obj.getString("timingDomain");
						}
						if (!obj.isNull("dbId")) {
							dbId = obj.getInt("dbId");
						}

						msg = String.format(
								"%-50s [%-8d]: %-10s| %-30s| %-20s (%2d.%-2d.%-2d)| %-15s| %-15s| %-15s",
								deviceName, dbId, deviceFecName, serverName, className, classVersionMajor,
								classVersionMinor, classVersionTiny, accelerator, acceleratorZone,
								timingDomain);
						LOGGER.info(msg);

					}

				} else {
					LOGGER.error("No devices found for deploy-unit " + duName + " in the " + environment
							+ " database with " + url + ": " + res);

				}
			} else {
				LOGGER.error("Bad result for " + url + ". (Status code: " + statusCode + ")");

			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException(e.getMessage());
		}
	}

	/**
	 * Set the release database
	 * {@inheritDoc}
	 */
	public void setReleaseDatabase(String releaseDatabase) {
		// Maps a release name to a client environment and to the environment string. SEMI_PRO_GSI
		// and PRO_GSI both lead to the production database. An unknown name selects the
		// development client but does not touch the environment string, so exports keep following
		// whatever environment was set before.
		FesaDataManagementClient.DbEnvironment newEnv = null;
		switch (releaseDatabase) {
			case "DEV_GSI": {
				newEnv = FesaDataManagementClient.DbEnvironment.DEV_GSI;
				environment = "Development";
				break;
			}
			case "INT_GSI": {
				newEnv = FesaDataManagementClient.DbEnvironment.INT_GSI;
				environment = "Integration";
				break;
			}
			case "SEMI_PRO_GSI": {
				newEnv = FesaDataManagementClient.DbEnvironment.PRO_GSI;
				environment = "Production";
				break;
			}
			case "PRO_GSI": {
				newEnv = FesaDataManagementClient.DbEnvironment.PRO_GSI;
				environment = "Production";
				break;
			}
			default: {
				newEnv = FesaDataManagementClient.DbEnvironment.DEV_GSI;
			}
		}
		// Only if changed!
		if (newEnv != dbEnvironment) {
			// The service fields are rebuilt only when the client environment differs from the
			// last one; switching between SEMI_PRO_GSI and PRO_GSI maps to the same client value
			// and so rebuilds nothing.
			dbEnvironment = newEnv;
			updateDataManagementService();
		}
	}

	/**
	 * Initialize the FESA data management service client service
	 */
	protected void updateDataManagementService() {


		// Binds all three service fields at once, whichever environment is chosen, so any later
		// branch on the environment string finds its client set.
		dataManagementServiceDev = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.DEV_GSI).getDataManagementService();


		dataManagementServiceInt = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.INT_GSI).getDataManagementService();

		dataManagementServicePro = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.PRO_GSI).getDataManagementService();

	}

	/**
	 * Set the credentialProvider
	 * {@inheritDoc}
	 */
	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean export(FesaDocument fesaDocument) throws FesaException {


		// Rebinds the three services on every call, so this export works even when
		// setReleaseDatabase was never called; the environment string still decides which of them
		// is used.
		dataManagementServiceDev = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.DEV_GSI).getDataManagementService();

		dataManagementServiceInt = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.INT_GSI).getDataManagementService();

		dataManagementServicePro = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.PRO_GSI).getDataManagementService();


		// When the class design behind this document declares subsets, the document itself is not
		// inserted: its generated subset files are exported instead with an empty cpu, and true is
		// returned.
		if (isSubsetDefined(fesaDocument)) {
			generateSubsetsAndExport(fesaDocument, "");
			return true;
		} else {
			LOGGER.debug("Exporting {} to FESA3 database", fesaDocument.getName());

		}
		try {
			if (fesaDocument.isInstantiationClass()) {
				InstantiationClass entity = (InstantiationClass) fesaDocument.read();
				// Instances whose version reports a development build are refused before the file
				// is read or anything is sent.
				if (entity.getVersion().isDev()) {
					throw new FesaException(
							"Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
				}
				// The file text, not the parsed entity, is what gets inserted into the database.
				String xml = FileUtils.readFile(fesaDocument);
				String fecName = "";

				// Get the FEC name from the server name
				List<Node> nl = entity.getNodes(XPATH_SERVER_NAME);
				// The FEC name is the part after the last dot of the server name, so srv.fec01
				// gives fec01; a name without a dot is kept whole because lastIndexOf returns -1.
				// It is used only in the final log message.
				if (nl.size() > 0) {
					fecName = nl.get(0).getTextContent();
					int pos = fecName.lastIndexOf(".");
					fecName = fecName.substring(pos + 1, fecName.length());
				}

				if ("Production".equals(environment) || "inUse".equals(environment)) {
					LOGGER.debug("Exporting {} to operational FESA3 database", fesaDocument.getName());
					// Insert first, then read the stored unit back: updateLocalEntity copies
					// device IDs found in the database copy into local devices that lack one, and
					// the file is written only when something changed. Failures of this read-back
					// are logged and do not fail the export, since the insert has already
					// succeeded.
					dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

					try {
						String extractedXml = dataManagementServicePro.extractInstantiationUnit(
								entity.getDeployUnitName(), entity.getServerName());
						if (extractedXml == null || extractedXml.isEmpty()) {
							LOGGER.warn(
									"Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
									entity.getServerName(), entity.getDeployUnitName());
						}
						if (updateLocalEntity(entity, extractedXml)) {
							fesaDocument.write(entity);
							LOGGER.info("Instance document {} updated with information from the FESA database.",
									entity.getName());
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error(
								"Error synchronizing local instance file with database information.",
								e);
					}

				} else if ("Development".equals(environment)) {
					LOGGER.debug("Exporting {} to development FESA3 database", fesaDocument.getName());
					// Same insert and read-back sequence as the production branch, against the
					// development service; the integration branch below follows it as well.
					dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

					try {
						String extractedXml = dataManagementServiceDev.extractInstantiationUnit(
								entity.getDeployUnitName(), entity.getServerName());
						if (extractedXml == null || extractedXml.isEmpty()) {
							LOGGER.warn(
									"Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
									entity.getServerName(), entity.getDeployUnitName());
						}
						if (updateLocalEntity(entity, extractedXml)) {
							fesaDocument.write(entity);
							LOGGER.info("Instance document {} updated with information from the FESA database.",
									entity.getName());
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error(
								"Error synchronizing local instance file with database information.",
								e);
					}

				} else if ("Integration".equals(environment)) {

					LOGGER.debug("Exporting {} to integration system FESA3 database", fesaDocument.getName());
					dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

					try {
						String extractedXml = dataManagementServiceInt.extractInstantiationUnit(
								entity.getDeployUnitName(), entity.getServerName());
						if (extractedXml == null || extractedXml.isEmpty()) {
							LOGGER.warn(
									"Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
									entity.getServerName(), entity.getDeployUnitName());
						}
						if (updateLocalEntity(entity, extractedXml)) {
							fesaDocument.write(entity);
							LOGGER.info("Instance document {} updated with information from the FESA database.",
									entity.getName());
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error(
								"Error synchronizing local instance file with database information.",
								e);
					}

				}
				LOGGER.info("FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
			} else if (fesaDocument.getName().endsWith(".instancesubset")) {
				FesaEntity entity = fesaDocument.read();
				if (entity.getVersion().isDev()) {
					throw new FesaException(
							"Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
				}
				String xml = FileUtils.readFile(fesaDocument);
				String fecName = "";

				InstantiationClass instance = (InstantiationClass) entity;
				fecName = instance.getFecName();

				if ("Production".equals(environment) || "inUse".equals(environment)) {
					LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
					dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
				} else if ("Development".equals(environment)) {
					LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
					dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

				} else if ("Integration".equals(environment)) {
					LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
					dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

				}
				LOGGER.info(
						"Subset FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");

			} else {
				// Any other document type is refused; the outer catch wraps this into the generic
				// export failure naming the document.
				throw new FesaException(
						"Could not export " + fesaDocument.getName() + ". Document is not an instantiation class");
			}

			return true;
		} catch (Exception e) {
			LOGGER.error("Could not export to database: " + fesaDocument.getName());
			LOGGER.error(e.getMessage());

			// Every failure on this path, the DEV refusal included, leaves as a FesaException
			// naming the document, with the original exception as cause.
			throw new FesaException("Could not export to database: " + fesaDocument.getName(), e);
		}
	}

	/*
	 * cpu - the target to deploy the FESA design to
	 */

	/**
	 * {@inheritDoc}
	 */
	public boolean export(FesaDocument fesaDocument, String cpu) throws FesaException {

		// Handles class designs, deploy units and their subset files for one cpu target. A
		// development FESA version is refused before the services are bound, and the subset route
		// is decided before the file is read.
		LOGGER.debug("Exporting {} for cpu {} to FESA3 database", fesaDocument.getName(), cpu);
		String xml;
		// The entity is read once and serves both the DEV check and the FESA version gate for
		// deploy units below.
		FesaEntity entity = fesaDocument.read();
		if (entity.getVersion().isDev()) {
			throw new FesaException(
					"Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
		}

		dataManagementServiceDev = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.DEV_GSI).getDataManagementService();

		dataManagementServiceInt = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.INT_GSI).getDataManagementService();

		dataManagementServicePro = FesaDataManagementClient
				.getInstance(FesaDataManagementClient.DbEnvironment.PRO_GSI).getDataManagementService();


		// With subsets declared, the generated subset files are exported for this cpu and the
		// document itself is not inserted.
		if (isSubsetDefined(fesaDocument)) {
			generateSubsetsAndExport(fesaDocument, cpu);
			return true;
		} else {
			try {
				// The raw file text is what deploy units and subset files send; class designs send
				// the prepared text from prepareForExport instead.
				xml = FileUtils.readFile(fesaDocument);

			} catch (IOException e) {
				LOGGER.error(e.getMessage());
				throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu,
						e);
			}

		}
		try {
			if (fesaDocument.isDesignClass()) {
				// prepareForExport adds evaluated constant values to the class design text; it
				// runs before the environment branch, so it also runs when no service branch
				// matches.
				String xmlDesign = prepareForExport(fesaDocument);
				try {
					if ("Production".equals(environment) || "inUse".equals(environment)) {
						// The REST version check runs before the insert in production and
						// integration, so a design already stored at an equal or higher version
						// never reaches insertClassDesign there; development skips the check.
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
						dataManagementServicePro.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
					} else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
					} else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
					}

				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException(
							"Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}

				LOGGER.info("Class " + fesaDocument.getName() + " inserted into database.");


			} else if (fesaDocument.isDeployUnit()) {
				try {
					if ("Production".equals(environment) || "inUse".equals(environment)) {
						// Production accepts deploy units only from FESA version 4.2.0 on. Below
						// that, the error is logged, nothing is inserted, and the export fails.
						if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
							designVersionDBCheck(fesaDocument, environment);
							LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
							dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
						} else {
							LOGGER.error(
									"Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.",
									fesaDocument.getName());
							throw new FesaException("Could not export " + fesaDocument.getName()
									+ " to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.");
						}

					} else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					} else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					}

				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException(
							"Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}

				LOGGER.info("Deploy-unit " + fesaDocument.getName() + " inserted into database.");


			} else if (fesaDocument.getName().endsWith(".subset")) {
				try {
					if ("Production".equals(environment) || "inUse".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
						dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					} else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					} else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException(
							"Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}

				LOGGER.info("Subset class " + fesaDocument.getName() + " inserted into database.");


			} else if (fesaDocument.getName().endsWith(".deploysubset")) {
				try {
					if ("Production".equals(environment) || "inUse".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
						dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					} else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					} else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException(
							"Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}

				LOGGER.info("Subset deploy-Unit " + fesaDocument.getName() + " inserted into database.");
			}
			// Documents matching none of the four branches reach this return without any insert.
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean exportAllSubsets(FesaDocument originalDocument, List<FesaDocument> fesaDocuments, String cpu)
			throws FesaException {
		// Exports generated subset files on behalf of originalDocument: all are prepared first,
		// then inserted in list order, and the first failure outside the read-back blocks aborts
		// the rest with a FesaException. Instance subsets also read the stored unit back and write
		// missing device IDs into originalDocument.
		List<String> xmls = new ArrayList<String>();
		List<FesaDocument> prepared = new ArrayList<FesaDocument>();

		LOGGER.debug("Exporting FESA designs for cpu {} to FESA3 database", cpu);

		// A document whose preparation throws is only printed and gets no xml entry; it is left
		// out of the documents paired with the xmls below.
		for (FesaDocument fesaDoc : fesaDocuments) {

			try {
				xmls.add(prepareForExport(fesaDoc));
				prepared.add(fesaDoc);
				LOGGER.info("{} prepared for DB export.", fesaDoc.getName());
			} catch (FesaException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// The list is replaced by the prepared documents only, so index i in the insert loop names
		// the document whose xml is being sent; a failed preparation would otherwise shift every
		// later pairing by one.
		fesaDocuments = prepared;

		// Variables needed for update of instance IDs
		String extractedXml = "";
		// Information about the instance needed by the service
		String deploymentUnitName = "";
		String instanceFecName = "";
		String serverName = "";
		String deploymentUnitVersion = "";
		// The read-back needs the deploy unit, FEC, server name and deploy unit version of the
		// original instance. When the original is a class design or deploy unit these stay empty
		// strings, which matters only if its subsets include instance subsets.
		FesaEntity entity = originalDocument.read();
		if (entity instanceof InstantiationClass) {
			InstantiationClass ic = (InstantiationClass) entity;
			deploymentUnitName = ic.getDeployUnitName();
			instanceFecName = ic.getFecName();
			serverName = ic.getServerName();
			deploymentUnitVersion = ic.getDeployUnitVersion().toString();
		}

		// i advances only after a completed iteration, and any exception leaves the method, so it
		// always stays aligned with the xml being sent.
		int i = 0;
		for (String xml : xmls) {
			try {
				if ("Production".equals(environment) || "inUse".equals(environment)) {
					// Each test checks whether the literal contains the document's extension,
					// tried in the order class, deploy unit, instance. In production and
					// integration only class subsets get the REST version check; deploy unit
					// subsets go in unchecked here, unlike in the single-document export.
					if (".subset".contains(fesaDocuments.get(i).getExtension())) {
						designVersionDBCheck(fesaDocuments.get(i), environment);
						LOGGER.info("Exporting FESA class design {} to operational FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					} else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
						LOGGER.info("Exporting FESA deploy-unit {} to operational FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					} else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
						LOGGER.info("Exporting FESA instance {} to operational FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

						/*
						* get the update XML data of the deployed instance
						* */
						try {
							// Production and development look the stored unit up by deploy unit
							// name and server name only.
							extractedXml = dataManagementServicePro.extractInstantiationUnit(deploymentUnitName, serverName);
							if (extractedXml == null || extractedXml.isEmpty()) {
								LOGGER.warn(
										"Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
										serverName, deploymentUnitName);
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
						}
						try {
							if (extractedXml == null || extractedXml.isEmpty()) {
								LOGGER.warn(
										"Unable to extract instantiation unit {} for deploy unit {} (empty response from production database)",
										serverName, deploymentUnitName);
							}

							// The same entity object is updated by every instance subset in the
							// list, so IDs gathered from several subsets accumulate, and
							// originalDocument is rewritten after each subset that set at least
							// one.
							if (updateLocalEntity(entity, extractedXml)) {
								originalDocument.write(entity);
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
							LOGGER.error(
									"Error synchronizing local instance file with production database information.",
									e);
						}


					}
				} else if ("Development".equals(environment)) {
					if (".subset".contains(fesaDocuments.get(i).getExtension())) {
						LOGGER.info("Exporting FESA class design {} to development FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					} else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
						LOGGER.info("Exporting FESA deploy-unit {} to development FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					} else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
						LOGGER.info("Exporting FESA instance {} to development FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

						/*
						 * get the update XML data of the deployed subset instance
						 * */
						try {
							try {
								extractedXml = dataManagementServiceDev.extractInstantiationUnit(
										deploymentUnitName, serverName);
								if (extractedXml == null || extractedXml.isEmpty()) {
									LOGGER.warn(
											"Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
											serverName, deploymentUnitName);
								}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
							if (extractedXml == null || extractedXml.isEmpty()) {
								LOGGER.warn(
										"Unable to extract instantiation unit {} for deploy unit {} (empty response from development database)",
										serverName, deploymentUnitName);
							}
							if (updateLocalEntity(entity, extractedXml)) {
								originalDocument.write(entity);
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
							LOGGER.error(
									"Error synchronizing local instance file with development database information.",
									e);
						}

					}
				} else if ("Integration".equals(environment)) {

					if (".subset".contains(fesaDocuments.get(i).getExtension())) {
						designVersionDBCheck(fesaDocuments.get(i), environment);
						LOGGER.info("Exporting FESA class design {} to integration FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					} else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
						LOGGER.info("Exporting FESA deploy-unit {} to integration FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					} else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
						LOGGER.info("Exporting FESA instance {} to integration FESA3 database",
								fesaDocuments.get(i).getName());
						dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

						/*
						 * get the update XML data of the deployed subset instance
						 * */
						try {
							try {
								// Integration looks the stored unit up through an
								// InstantiationUnitDefinition that adds the FEC name and the
								// deploy unit version to the names used elsewhere.
								InstantiationUnitDefinition iud = new InstantiationUnitDefinition(deploymentUnitName,
										instanceFecName, serverName, deploymentUnitVersion);
								extractedXml = dataManagementServiceInt.extractInstantiationUnit(iud);
								if (extractedXml == null || extractedXml.isEmpty()) {
									LOGGER.warn(
											"Unable to extract instantiation unit {} for deploy unit {} (empty response from db)",
											serverName, deploymentUnitName);
								}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
							if (extractedXml == null || extractedXml.isEmpty()) {
								LOGGER.warn(
										"Unable to extract instantiation unit {} for deploy unit {} (empty response from integration database)",
										serverName, deploymentUnitName);
							}
							if (updateLocalEntity(entity, extractedXml)) {
								originalDocument.write(entity);
							}
						} catch (Exception e) {
							LOGGER.error(e.getMessage());
							LOGGER.error(
									"Error synchronizing local instance file with integration database information.",
									e);
						}


					}
				}
			} catch (Exception e) {
				// Only insert or version check failures reach here, since read-back errors are
				// caught above; subsets already inserted stay in the database.
				LOGGER.error(e.getMessage());
				throw new FesaException(
						"Could not export FESA instantiation unit to database for cpu " + cpu, e);
			}
			i++;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) {
		return null;

	}

	/**
	 * {@inheritDoc}
	 */
	public FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder)
			throws FesaException {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String extractFesa210Class(String className, String classVersion) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Finds the class design that governs the document and reports whether it declares subsets. A
	 * class design is checked directly; a deploy unit uses the last class it lists; an instance
	 * first opens the deploy unit file named by its deploy-unit-name node under the project's src
	 * folder, then goes on as for a deploy unit. Any read error gives false, so the document is
	 * exported without subsets.
	 */
	private boolean isSubsetDefined(FesaDocument document) {

		try {
			FesaEntity entity = document.read();

			if (document.isDesignClass()) {
				return hasSubsetDefinition(document.getAbsolutePath());
			} else if (document.isDeployUnit()) {
				DeployUnit d = (DeployUnit) entity;
				List<DesignClassHeader> lc = d.getClasses();

				String className = "";
				for (DesignClassHeader h : lc) {
					className = h.getName();
				}
				// The class design is expected in a sibling project folder, e.g. project path
				// /ws/MyDU and class MyClass give /ws/MyDU/../MyClass/src/MyClass.design.
				String path2Class = document.getProjectPath() + "/../" + className + File.separator + "src"
						+ File.separator + className + ".design";
				return hasSubsetDefinition(path2Class);

			} else if (document.isInstantiationClass()) {
				List<Node> nl = entity.getNodes(XPATH_DU_NAME);
				String duName = "";
				if (nl.size() > 0) {
					duName = nl.get(0).getTextContent();
				}
				String duFile = document.getProjectPath() + File.separator + "src" + File.separator + duName + ".deploy";

				FesaDocument duDesign = new FesaDocument(duFile);

				FesaEntity duEntity = duDesign.read();

				DeployUnit d = (DeployUnit) duEntity;
				List<DesignClassHeader> lc = d.getClasses();

				String className = "";
				for (DesignClassHeader h : lc) {
					className = h.getName();
				}
				String path2Class = document.getProjectPath() + "/../" + className + File.separator + "src"
						+ File.separator + className + ".design";
				return hasSubsetDefinition(path2Class);
			}
			return false;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return false;
		}

	}

	/**
	 * True when the design at the path has at least one subset node under its interface; an
	 * unreadable path logs the error and gives false.
	 */
	boolean hasSubsetDefinition(String path2Class) {
		try {
			FesaDocument classDesign = new FesaDocument(path2Class);

			FesaEntity classEntity = classDesign.read();

			List<Node> subsetNodes = classEntity.getNodes(XPATH_SUBSETS);
			if (subsetNodes.size() > 0) {

				return true;

			}
			return false;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return false;

		}

	}

	/**
	 * Lets the synchronizer chosen for the document's FESA version generate the subset files, then
	 * collects them from a subset folder and hands them to exportAllSubsets. A null result from
	 * synchronizeSubsets means nothing is exported, yet the calling export still returns true.
	 */
	private void generateSubsetsAndExport(FesaDocument fesaDocument, String cpu) throws FesaException {
		FesaEntity entity = fesaDocument.read();
		Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());

		if (synchronizer.synchronizeSubsets(fesaDocument) != null) {
			// Class designs and deploy units keep their subsets in a subset folder two levels up
			// from the file; instance subsets use a subset folder beside the instance file itself.
			String path = fesaDocument.getParentFile().getParentFile().getAbsolutePath() + File.separator + "subset";

			// Instance subsets are located next to the instance file
			if (fesaDocument.getName().endsWith(".instance")) {
				path = fesaDocument.getParentFile().getAbsolutePath() + File.separator + "subset";
				LOGGER.trace("Path of instance subset: {} " + path);
			} else {
				LOGGER.trace("Path of subset file: {}" + path);
			}

			LOGGER.info("Subset(s) for {} are created in {}.", fesaDocument.getName(), path);
			File subsetDirectory = new File(path);
			// The filter keeps any name containing subset; the loop below then admits only the
			// three known endings, so other files in the folder are ignored.
			File[] subsetFiles = subsetDirectory.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					if (name.contains("subset")) {
						return true;
					}
					return false;
				}

			});
			if (subsetFiles.length != 0) {
				List<FesaDocument> subsetDocuments = new ArrayList<FesaDocument>();

				for (File sFile : subsetFiles) {
					FesaDocument f = new FesaDocument(sFile);
					if (f.getName().endsWith(".subset")) {
						subsetDocuments.add(f);

					}
					if (f.getName().endsWith(".deploysubset")) {
						subsetDocuments.add(f);

					}
					if (f.getName().endsWith(".instancesubset")) {
						subsetDocuments.add(f);
					}

				}

				// Export subsets
				if (subsetDocuments.size() > 0) {
					exportAllSubsets(fesaDocument, subsetDocuments, cpu);
				}

			}
		}
	}

	/**
	 * Returns the same result as getLabSpecificCriticalWarnings, with any exception rewrapped as a
	 * FesaException naming the document.
	 */
	public String[] getLabSpecificWarnings(FesaDocument fesaDocument) throws FesaException {
		try {
			return getLabSpecificCriticalWarnings(fesaDocument);
		} catch (Exception e) {
			throw new FesaException("Could not export " + fesaDocument.getName(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument) throws FesaException {
		try {
			List<String> specificCriticalWarnings = new ArrayList<String>();

			if (specificCriticalWarnings.isEmpty()) {
				String[] specific = {};
				return specific;
			}

			return specificCriticalWarnings
					.toArray(new String[specificCriticalWarnings.size()]);
		} catch (Exception e) {
			throw new FesaException("Could not export " + fesaDocument.getName(), e);
		}

	}

	/**
	 * Fills in device ID attributes the local instance lacks, taking them from the database copy
	 * matched by device name; devices that already carry an ID are never overwritten. Returns true
	 * only if at least one ID was set, which is what makes callers write the file. Non-instance
	 * entities give false. The database text is parsed before the loop, so a parse failure
	 * propagates to the callers, which log it.
	 */
	private boolean updateLocalEntity(FesaEntity localEntity, String databaseDocument) throws Exception {
		boolean modified = false;
		// Update the ID of local instances where ID is missing
		if (localEntity instanceof InstantiationClass) {
			InstantiationClass localInstance = (InstantiationClass) localEntity;
			InstantiationClass databaseInstance = new InstantiationClass(
					XmlUtils.buildDocument(databaseDocument));
			List<Element> localDevices = localInstance.getAllDeviceElements();
			for (Element localDevice : localDevices) {
				// Skip devices where ID exists
				if (localDevice.hasAttribute("ID")) {
					continue;
				}
				String deviceName = localDevice.getAttribute("name");
				Element databaseDevice = databaseInstance.getAnyDeviceElement(deviceName);
				String databaseId = "";
				if (databaseDevice != null) {
					databaseId = databaseDevice.getAttribute("ID");
					// A device found in the database without an ID, or not found at all, is logged
					// and left without one.
					if (databaseId != null && !databaseId.isEmpty()) {
						localDevice.setAttribute("ID", databaseId);
						modified = true;
						LOGGER.info("Set device \"{}\" ID to {}", deviceName, databaseId);
					} else {
						LOGGER.warn("Device \"{}\" has no ID in database instance", deviceName);
					}
				} else {
					LOGGER.warn("Device \"{}\" not found in database instance", deviceName);
				}
			}
		}
		return modified;
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeInstantiationUnit(String serverName) {
		// Deletes the stored devices of one server from the development or integration database;
		// production is refused with log messages only. Failures are logged and not thrown, so
		// callers cannot tell from the call itself whether removal happened.
		try {
			LOGGER.info("Removing devices from {} from {} FESA3 database...", serverName,
					environment.toLowerCase());
			if ("Production".equals(environment) || "inUse".equals(environment)) {
				LOGGER.error("");
				LOGGER.error(
						"For removal of instances for {} from the production environment please contact ACO/SER.",
						serverName);
				LOGGER.error("");
			} else if ("Development".equals(environment)) {
				dataManagementServiceDev.removeInstantiationUnit(serverName);
			} else if ("Integration".equals(environment)) {
				dataManagementServiceInt.removeInstantiationUnit(serverName);
			}
			LOGGER.info("Devices of {} from {} FESA3 database removed.", serverName,
					environment.toLowerCase());
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			LOGGER.error(
					"Could not remove devices from {} from FESA3 database.\n" +
							"Device(s) from this instantiation-unit are probably in use by the LSA database.\n" +
							"Please refer to the database experts from ACO/SER for further actions.",
					serverName);

		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void promoteInstance(String serverName, String targetVersion,
								boolean allowUnusedMapping, boolean allowDefaultEvent, boolean allowChangeCustomTypes) {
	}

	/**
	 * Returns the text to send for a document. For a class design it writes an evaluated-value
	 * attribute onto each non-string constant in the in-memory DOM and serializes that DOM,
	 * leaving the file on disk unchanged. When ConstantsView cannot be built, or for any other
	 * document type, the raw file text is returned.
	 */
	private String prepareForExport(FesaDocument fesaDocument) throws FesaException, IOException {
		if (fesaDocument.isDesignClass()) {

			DesignClass designClass = (DesignClass) fesaDocument.read();
			ConstantsView constantsView = null;
			try {
				constantsView = new ConstantsView(designClass, fesaDocument.getProjectPath());
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
			if (constantsView != null) {
				for (Element constant : constantsView.getDesignConstants()) {
					// We do not support string replacements for database upload yet
					if (constantsView.getType(constant).equals(DesignClass.ConstantType.STRING.toString())) {
						continue;
					}
					constant.setAttribute(EVALUATED_VALUE_ATTR, constantsView.getEvaluatedValue(constant));
				}
				try {
					return XmlUtils.nodeToString(designClass.getXmlDocument());
				} catch (Exception e) {
					// Serialization failures are rethrown with an empty message and the original
					// exception attached as cause.
					throw new FesaException("", e);
				}
			} else {
				return FileUtils.readFile(fesaDocument);
			}
		}
		return FileUtils.readFile(fesaDocument);
	}

	/**
	 * Strips every device ID attribute from an instance file and writes it back. Since
	 * updateLocalEntity fills only missing IDs, this lets the next export take all IDs from the
	 * database again. Other document types are left untouched, and errors are only logged.
	 */
	public static void removeDeviceInstanceIDs(FesaDocument fesaDocument) throws FesaException {
		try {
			if (fesaDocument.isInstantiationClass()) {
				FesaEntity entity = fesaDocument.read();
				InstantiationClass instanceDesign = (InstantiationClass) entity;
				String instanceName = fesaDocument.getName();
				List<Element> deviceInstances = instanceDesign.getAllDeviceElements();
				for (Element d : deviceInstances) {
					String deviceID = d.getAttribute("ID");
					if (d.hasAttribute("ID")) {
						d.removeAttribute("ID");
						LOGGER.info("Remove ID " + deviceID + " from device-instance " + instanceName);
					}
				}

				fesaDocument.write(entity);

			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/*
	 * Nested class to represent database access parameters
	 * */
	private static class DBAccess {
		/**
		 * JDBC URL, user and password for one database, read through the getters by
		 * getDeviceConfigurationUpdate.
		 */
		private String db_url = "";
		private String username = "";
		private String password = "";

		public String getDBUrl() {
			return db_url;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		public DBAccess(String DBurl, String username, String password) {
			this.db_url = DBurl;
			this.username = username;
			this.password = password;
		}
	}

	/*
	 * Nested class to represent database environment
	 * */
	private static class DBEnv {
		/**
		 * The three access sets are read from system properties once, when DBEnv is first used, so
		 * property changes after that have no effect.
		 */
		private static DBAccess PRO = new DBAccess(System.getProperty("fesa.db.pro.url", "jdbc:oracle:thin:@db-pro.example"), System.getProperty("fesa.db.pro.user", "CONTROLSREAD"), System.getProperty("fesa.db.pro.password", "<PRO_DB_PASSWORD>"));
		private static DBAccess INT = new DBAccess(System.getProperty("fesa.db.int.url", "jdbc:oracle:thin:@db-test.example"), System.getProperty("fesa.db.int.user", "CONTROLSREAD"), System.getProperty("fesa.db.int.password", "<TEST_DB_PASSWORD>"));
		private static DBAccess DEV = new DBAccess(System.getProperty("fesa.db.dev.url", "jdbc:oracle:thin:@db-test.example"), System.getProperty("fesa.db.dev.user", "CONTROLSREAD"), System.getProperty("fesa.db.dev.password", "<TEST_DB_PASSWORD>"));

		/**
		 * Picks access by the current environment string; anything other than production, inUse or
		 * integration, development included, uses the development settings.
		 */
		public static DBAccess getDBAccess() {
			if (environment == "Production" || environment == "inUse") {
				return DBEnv.PRO;
			} else if (environment == "Integration") {
				return DBEnv.INT;
			} else {
				return DBEnv.DEV;
			}
		}
	}

	/*
	 * Nested class with getter functionality to represent device configuration data
	 * */
	public static class DeviceConfiguration {
		/**
		 * Values returned by getDeviceConfigurationUpdate; the timing configuration holds a group
		 * name joined to its code with a hash sign, or is empty.
		 */
		private String accelerator = "";
		private String acceleratorZone = "";
		private String timingConfiguration = "";

		public String getAccelerator() {
			return accelerator;
		}

		public String getAcceleratorZone() {
			return acceleratorZone;
		}

		public String getTimingConfiguration() {
			return timingConfiguration;
		}

		public DeviceConfiguration(String accelerator, String acceleratorZone, String timingConfiguration) {
			this.accelerator = accelerator;
			this.acceleratorZone = acceleratorZone;
			this.timingConfiguration = timingConfiguration;
		}
	}

	/*
	 * Retrieve configuration data for a device from the database
	 * in order to update the device properties in the design file
	 * */
	public DeviceConfiguration getDeviceConfigurationUpdate(String deviceName) {
		// Opens one connection for the three lookups and closes it on return. The lookup helpers
		// catch their own SQL errors and return empty strings, so null is returned only when
		// opening or closing the connection throws an SQLException.
		DeviceConfiguration deviceConfiguration = null;

		// Access parameters for the currently selected database
		String DB_URL = DBEnv.getDBAccess().getDBUrl();
		String USER = DBEnv.getDBAccess().getUsername();
		String PASS = DBEnv.getDBAccess().getPassword();

		try (Connection conn = DriverManager.getConnection(DB_URL, USER, PASS)) {

			String accelerator = getAcceleratorPerDevice(conn, deviceName);
			String acceleratorZone = getAcceleratorZonePerDevice(conn, deviceName);
			// Stores the timing configuration in a static field, which getTimingGroupCode reads
			// for the timing group below.
			WRTimingConfigurationdocument = getTimingConfigurationDocument(System.getProperty("fesa.timing.wr", "/common/usr/timing/groupsAndEvents/TimingConfigurationWR_V1.xml"));
			String timingConfiguration = getTimingGroupPerDevice(conn, deviceName);
			deviceConfiguration = new DeviceConfiguration(accelerator, acceleratorZone, timingConfiguration);
		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}

		return deviceConfiguration;
	}

	/*
	 * Retrieve for a device its associated accelerator from the database
	 * */
	private String getAcceleratorPerDevice(Connection conn, String deviceName) {
		// Matches the device name case-insensitively with LIKE through a bound parameter. If
		// several rows match, the last one read wins; no rows or an SQL error give an empty
		// string.
		final String SELECT_ACCELERATOR_PER_DEVICE = "select DEVICE_NAME" + ", " + "ACCELERATOR_NAME" +
				" from CONTROLS.DEVICE_TIMING_CONFIGURATION_V" + " where " +
				"upper(DEVICE_NAME) like upper(";
		String QUERY = SELECT_ACCELERATOR_PER_DEVICE + "?)";
		LOGGER.debug(QUERY);
		String accelerator = "";
		ResultSet rs;
		try (PreparedStatement statement = conn.prepareStatement(QUERY)) {
			statement.setString(1, deviceName);
			rs = statement.executeQuery();
			LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());
			while (rs.next()) {
				accelerator = rs.getString("ACCELERATOR_NAME");
				LOGGER.debug("ACCELERATOR_NAME: " + accelerator);
			}
			return accelerator;
		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}
		return accelerator;
	}

	/*
	 * Retrieve for a device its associated accelerator zone from the database
	 * */
	private String getAcceleratorZonePerDevice(Connection conn, String deviceName) {
		// Same query shape as getAcceleratorPerDevice, returning the zone column under the same
		// last-row and empty-string rules.
		final String SELECT_ACCELERATOR_ZONE_PER_DEVICE = "select DEVICE_NAME" + ", " + "ACCELERATOR_ZONE_NAME" +
				" from CONTROLS.DEVICE_TIMING_CONFIGURATION_V" + " where " +
				"upper(DEVICE_NAME) like upper(";
		String QUERY = SELECT_ACCELERATOR_ZONE_PER_DEVICE + "?)";
		LOGGER.debug(QUERY);
		String acceleratorZone = "";
		ResultSet rs = null;
		try (PreparedStatement statement = conn.prepareStatement(QUERY)) {
			statement.setString(1, deviceName);
			rs = statement.executeQuery();
			LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());
			while (rs.next()) {
				acceleratorZone = rs.getString("ACCELERATOR_ZONE_NAME");
				LOGGER.debug("ACCELERATOR_ZONE_NAME: " + acceleratorZone);
			}
			return acceleratorZone;
		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}
		return acceleratorZone;

	}

	/*
	 * Retrieve for a device its associated timing group from the database
	 * */
	private String getTimingGroupPerDevice(Connection conn, String deviceName) {
		// Reads the timing group name of each matching row and resolves its code from the WR
		// document; the TIMING_GROUP_ID column is selected, but the code used comes from the XML
		// file, not the database. The last row read decides both values.
		final String SELECT_TIMING_GROUP_PER_DEVICE = "select DEVICE_NAME" + ", " + "TIMING_GROUP" + ", " + "TIMING_GROUP_ID" +
				" from CONTROLS.DEVICE_TIMING_CONFIGURATION_V" + " where " +
				"upper(DEVICE_NAME) like upper(";
		String QUERY = SELECT_TIMING_GROUP_PER_DEVICE + "?)";
		LOGGER.debug(QUERY);
		String timingGroup = "";
		String timingGroupID = "";
		ResultSet rs = null;
		try (PreparedStatement statement = conn.prepareStatement(QUERY)) {
			statement.setString(1, deviceName);
			rs = statement.executeQuery();
			LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());
			while (rs.next()) {
				timingGroup = rs.getString("TIMING_GROUP");
				timingGroupID = getTimingGroupCode(timingGroup);
				LOGGER.debug("TIMING_GROUP: " + timingGroup + ", TIMING_GROUP_ID: " + timingGroupID);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
		}
		// The timing group is combined with its code (e.g. TestWR#3000)
		if (timingGroup.isEmpty() || timingGroupID.isEmpty()) {
			// No matching row, or a group with no code in the XML, gives an empty result rather
			// than a group name with no code attached.
			return "";
		} else {
			return timingGroup + "#" + timingGroupID;
		}
	}

	/*
	 * Retrieve the XML document of the WR timing configuration
	 * */
	private static Document getTimingConfigurationDocument(String path) {
		// Parses the file freshly on every call; any read or parse error is logged and null is
		// returned, which getTimingGroupCode checks for.
		try {
			return XmlUtils.buildDocument(new File(path));
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	/*
	 * Retrieve for the timing group name of a device its assigned code (id) from
	 * the WR timing configuration
	 * @param timingGroupName
	 * */
	private static String getTimingGroupCode(String timingGroupName) {
		// Selects timingDomain elements under each accelerator whose name attribute equals the
		// group name, placed directly between double quotes in the XPath, and returns the code
		// attribute of the first match that has attributes. No match leaves the empty string.
		if (null == WRTimingConfigurationdocument) {
			LOGGER.error("WR timing configuration document not available.");
			return "";
		}
		Element parent = WRTimingConfigurationdocument.getDocumentElement();
		String timingGroupCode = "";
		try {
			NodeList nl = XPathAPI.selectNodeList(parent, "//timing-configuration/accelerator/timingDomain[@name=\"" + timingGroupName + "\"]");

			if (nl != null) {

				for (int i = 0; i < nl.getLength(); i++) {
					if (nl.item(i).hasAttributes()) {
						NamedNodeMap nm = nl.item(i).getAttributes();
						timingGroupCode = nm.getNamedItem("code").getNodeValue();
						/*
							Expected nodes:
							code
							name
							only one per timingDomain expected
						*/

						return timingGroupCode;

					}

				}

			} else {
				LOGGER.error("Timing group " + timingGroupName + " not found in WR timing configuration.");
				return timingGroupCode;
			}

		} catch (TransformerException e) {
			// An XPath evaluation error is logged and the empty code is returned.
			LOGGER.error(e.getMessage());
		}
		return timingGroupCode;
	}
}
