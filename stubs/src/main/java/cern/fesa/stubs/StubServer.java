// Stand-in for the lab's outside servers, which no registry serves: the config database REST
// service, the release database REST service and the git server's repository API, all answered on
// one local HTTP port from the config database store (cern.configdb.fesa.Store).
package cern.fesa.stubs;

import cern.configdb.fesa.Store;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Paths (an environment prefix dev, int or pro picks the store folder of that environment):
 * <ul>
 * <li>GET /&lt;env&gt;/fesa/client/v1/equipment-model/&lt;name&gt;[/M/m/t] and .../deploy-unit/&lt;name&gt;[/M/m/t]:
 * [{name, versionMajor, versionMinor, versionTiny, fesaVersion, description}]</li>
 * <li>GET /&lt;env&gt;/fesa/client/v1/instance-unit/&lt;du&gt;/&lt;fec&gt;/device: [{deviceName, serverName, fecName,
 * className, classVersionMajor, classVersionMinor, classVersionTiny, accelerator, acceleratorZone,
 * timingDomain, dbId}]</li>
 * <li>GET /&lt;env&gt;/csco-data/v1/fesa/equipment-model/&lt;name&gt;[/M/m/t]/: [{name, majorVersion, minorVersion,
 * tinyVersion, fesaVersion, dbId, state, description}]; .../deploy-unit/&lt;name&gt;[/M/m/t]/: [{name, version,
 * frameworkVersion, state, description}]; .../deploy-unit/&lt;name&gt;/M/m/t/equipment-model/: its classes as
 * [{name, majorVersion, minorVersion, tinyVersion, fesaVersion, state, description}];
 * .../instance-unit/&lt;du&gt;/&lt;fec&gt;/device/ and .../device/&lt;name&gt;: [{deviceName, serverName, classname,
 * classversion, fecname, accelerator, acceleratorZone, timingDomain}]</li>
 * <li>GET /api/v1/user (basic auth: 200 or 401); POST /api/v1/org/&lt;org&gt;/repos with JSON {"name": ...} (basic
 * auth: 201 creates the bare repository &lt;git root&gt;/&lt;org&gt;/&lt;name&gt;.git, 422 when it exists, 401)</li>
 * </ul>
 * A listing with no match is [] with status 200; an unknown path is 404. The documents carry no
 * description, so description is "". state is the environment's: DEVELOPMENT, INTEGRATION or
 * OPERATIONAL.
 */
public class StubServer {

	private static final Logger LOGGER = LoggerFactory.getLogger(StubServer.class);

	/** The folder of the git server's repositories; default {@code <store>/git}. */
	public static final String GIT_ROOT_PROPERTY = "stubserver.git";

	private static final Map<String, String> STATES = Map.of("dev", "DEVELOPMENT", "int", "INTEGRATION", "pro", "OPERATIONAL");

	private final File storeDirectory;
	private final File gitRoot;
	private final Map<String, String> users;
	private HttpServer server;

	/**
	 * @param storeDirectory the config database store root (its folders dev, int and pro)
	 * @param users the git server's users: name to password
	 */
	public StubServer(File storeDirectory, Map<String, String> users) {
		this.storeDirectory = storeDirectory;
		this.gitRoot = new File(System.getProperty(GIT_ROOT_PROPERTY, new File(storeDirectory, "git").getPath()));
		this.users = users;
	}

	/**
	 * Listens on 127.0.0.1 at a free port.
	 *
	 * @return the port
	 */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stubserver.port", 0)), 0);
		server.createContext("/", this::handle);
		server.start();
		LOGGER.info("Stub server on port {} serving {}", server.getAddress().getPort(), storeDirectory);
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs the server until killed: {@code StubServer [store folder] [user:password ...]}; the store
	 * folder defaults to the system property configdb.store, the port to stubserver.port (else free).
	 */
	public static void main(String[] args) throws IOException {
		File store = args.length > 0 ? new File(args[0]) : Store.root();
		Map<String, String> users = new HashMap<String, String>();
		for (String user : Arrays.asList(args).subList(Math.min(1, args.length), args.length)) {
			users.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
		}
		int port = new StubServer(store, users).start();
		System.out.println("Stub server on http://127.0.0.1:" + port + "/ (REST bases /dev/, /int/, /pro/; release database /pro/csco-data/v1/fesa/)");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// The raw target: a doubled leading slash must not read as a host.
			String[] path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("^/+|/+$", "").split("/+");
			if (path.length >= 3 && path[0].equals("api") && path[1].equals("v1")) {
				handleGit(exchange, path);
			} else if (path.length >= 6 && STATES.containsKey(path[0]) && path[1].equals("fesa") && path[2].equals("client")
					&& path[3].equals("v1")) {
				reply(exchange, 200, handleConfigDb(new Store(new File(storeDirectory, path[0])), Arrays.copyOfRange(path, 4, path.length)));
			} else if (path.length >= 6 && STATES.containsKey(path[0]) && path[1].equals("csco-data") && path[2].equals("v1")
					&& path[3].equals("fesa")) {
				reply(exchange, 200, handleReleaseDb(new Store(new File(storeDirectory, path[0])), STATES.get(path[0]),
						Arrays.copyOfRange(path, 4, path.length)));
			} else {
				reply(exchange, 404, "{\"message\":\"not found\"}");
			}
		} catch (NotFound e) {
			reply(exchange, 404, "{\"message\":\"not found\"}");
		} catch (Exception e) {
			LOGGER.error("Failed to answer {}", exchange.getRequestURI(), e);
			JsonObject object = new JsonObject();
			object.addProperty("message", String.valueOf(e.getMessage()));
			reply(exchange, 500, object.toString());
		}
	}

	// ---- config database REST service

	private String handleConfigDb(Store store, String[] path) throws Exception {
		Store.Index index = store.readIndex();
		JsonArray result = new JsonArray();
		if ((path[0].equals("equipment-model") || path[0].equals("deploy-unit")) && (path.length == 2 || path.length == 5)) {
			for (Store.Entry entry : path[0].equals("deploy-unit") ? index.deployUnits : index.designs) {
				if (matches(entry, path, 1)) {
					Version version = Version.createVersionNoCheck(entry.version);
					JsonObject object = new JsonObject();
					object.addProperty("name", entry.name);
					object.addProperty("versionMajor", version.major);
					object.addProperty("versionMinor", version.minor);
					object.addProperty("versionTiny", version.tiny);
					object.addProperty("fesaVersion", entry.fesaVersion);
					object.addProperty("description", "");
					result.add(object);
				}
			}
		} else if (path[0].equals("instance-unit") && path.length == 4 && path[3].equals("device")) {
			for (Device device : devices(store, index, path[1], path[2], null)) {
				JsonObject object = new JsonObject();
				object.addProperty("deviceName", device.name);
				object.addProperty("serverName", device.unit.name);
				object.addProperty("fecName", device.unit.fec);
				object.addProperty("className", device.className);
				object.addProperty("classVersionMajor", device.classVersion == null ? null : device.classVersion.major);
				object.addProperty("classVersionMinor", device.classVersion == null ? null : device.classVersion.minor);
				object.addProperty("classVersionTiny", device.classVersion == null ? null : device.classVersion.tiny);
				object.addProperty("accelerator", device.accelerator);
				object.addProperty("acceleratorZone", device.acceleratorZone);
				object.addProperty("timingDomain", device.timingDomain);
				object.addProperty("dbId", device.id);
				result.add(object);
			}
		} else {
			throw new NotFound();
		}
		return result.toString();
	}

	// ---- release database REST service

	private String handleReleaseDb(Store store, String state, String[] path) throws Exception {
		Store.Index index = store.readIndex();
		JsonArray result = new JsonArray();
		if (path[0].equals("equipment-model") && (path.length == 2 || path.length == 5)) {
			for (Store.Entry entry : index.designs) {
				if (matches(entry, path, 1)) {
					JsonObject object = classData(entry.name, Version.createVersionNoCheck(entry.version), entry, state);
					object.addProperty("dbId", entry.dbId);
					result.add(object);
				}
			}
		} else if (path[0].equals("deploy-unit") && (path.length == 2 || path.length == 5)) {
			for (Store.Entry entry : index.deployUnits) {
				if (matches(entry, path, 1)) {
					JsonObject object = new JsonObject();
					object.addProperty("name", entry.name);
					object.addProperty("version", entry.version);
					object.addProperty("frameworkVersion", entry.fesaVersion);
					object.addProperty("state", state);
					object.addProperty("description", "");
					result.add(object);
				}
			}
		} else if (path[0].equals("deploy-unit") && path.length == 6 && path[5].equals("equipment-model")) {
			for (Store.Entry entry : index.deployUnits) {
				if (matches(entry, path, 1)) {
					DeployUnit deployUnit = new DeployUnit(XmlUtils.buildDocument(store.readDocument(entry)));
					for (DesignClassHeader header : deployUnit.getClasses()) {
						Store.Entry design = find(index.designs, header.getName(), header.getVersion());
						result.add(classData(header.getName(), header.getVersion(), design, state));
					}
				}
			}
		} else if ((path[0].equals("instance-unit") && path.length == 4 && path[3].equals("device"))
				|| (path[0].equals("device") && path.length == 2)) {
			List<Device> devices = path[0].equals("device") ? devices(store, index, null, null, path[1]) : devices(store, index, path[1], path[2], null);
			for (Device device : devices) {
				JsonObject object = new JsonObject();
				object.addProperty("deviceName", device.name);
				object.addProperty("serverName", device.unit.name);
				object.addProperty("classname", device.className);
				object.addProperty("classversion", device.classVersion == null ? null : device.classVersion.toString());
				object.addProperty("fecname", device.unit.fec);
				object.addProperty("accelerator", device.accelerator);
				object.addProperty("acceleratorZone", device.acceleratorZone);
				object.addProperty("timingDomain", device.timingDomain);
				result.add(object);
			}
		} else {
			throw new NotFound();
		}
		return result.toString();
	}

	/**
	 * A class of the release database; fesaVersion, state and description are null unless its design
	 * is stored.
	 */
	private static JsonObject classData(String name, Version version, Store.Entry design, String state) {
		JsonObject object = new JsonObject();
		object.addProperty("name", name);
		object.addProperty("majorVersion", version.major);
		object.addProperty("minorVersion", version.minor);
		object.addProperty("tinyVersion", version.tiny);
		object.addProperty("fesaVersion", design == null ? null : design.fesaVersion);
		object.addProperty("state", design == null ? null : state);
		object.addProperty("description", design == null ? null : "");
		return object;
	}

	/**
	 * Whether the entry has path[from] as name and, when given, path[from+1..from+3] as version.
	 */
	private static boolean matches(Store.Entry entry, String[] path, int from) {
		if (!entry.name.equals(path[from])) {
			return false;
		}
		if (path.length < from + 4) {
			return true;
		}
		Version version = Version.createVersionNoCheck(entry.version);
		return path[from + 1].equals(Integer.toString(version.major)) && path[from + 2].equals(Integer.toString(version.minor))
				&& path[from + 3].equals(Integer.toString(version.tiny));
	}

	private static Store.Entry find(List<Store.Entry> entries, String name, Version version) {
		for (Store.Entry entry : entries) {
			if (entry.name.equals(name) && Version.createVersionNoCheck(entry.version).equals(version)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * A device instance of a stored instantiation unit.
	 */
	private static class Device {
		Store.Entry unit;
		String name;
		String className;
		Version classVersion;
		Integer id;
		String accelerator;
		String acceleratorZone;
		String timingDomain;
	}

	/**
	 * The devices of the stored units of that deploy unit and FEC (when given), or of that name (when
	 * given). A device's class version is the one its stored deploy unit names.
	 */
	private static List<Device> devices(Store store, Store.Index index, String deployUnit, String fec, String deviceName) throws Exception {
		List<Device> devices = new ArrayList<Device>();
		for (Store.Entry unit : index.instanceUnits) {
			if (deployUnit != null && !(unit.deployUnit.equals(deployUnit) && unit.fec.equals(fec))) {
				continue;
			}
			Store.Entry deployUnitEntry = find(index.deployUnits, unit.deployUnit, Version.createVersionNoCheck(unit.deployUnitVersion));
			DeployUnit storedDeployUnit = deployUnitEntry == null ? null : new DeployUnit(XmlUtils.buildDocument(store.readDocument(deployUnitEntry)));
			InstantiationClass instance = new InstantiationClass(XmlUtils.buildDocument(store.readDocument(unit)));
			for (Element classElement : instance.getClassElements()) {
				for (Element element : instance.getElements(classElement, "device-instance | global-instance")) {
					if (deviceName != null && !deviceName.equals(element.getAttribute("name"))) {
						continue;
					}
					Device device = new Device();
					device.unit = unit;
					device.name = element.getAttribute("name");
					device.className = classElement.getAttribute("name");
					device.classVersion = classVersion(storedDeployUnit, device.className);
					device.id = element.getAttribute("ID").matches("\\d+") ? Integer.valueOf(element.getAttribute("ID")) : null;
					device.accelerator = value(element, "accelerator");
					device.acceleratorZone = value(element, "acceleratorZone");
					device.timingDomain = value(element, "timingDomain");
					devices.add(device);
				}
			}
		}
		return devices;
	}

	private static Version classVersion(DeployUnit deployUnit, String className) {
		try {
			return deployUnit == null ? null : deployUnit.getClassHeader(className).getVersion();
		} catch (FesaException e) {
			return null;
		}
	}

	/**
	 * The "value" attribute of the first element of that name inside the device; null when there is
	 * none.
	 */
	private static String value(Element device, String name) {
		NodeList elements = device.getElementsByTagName(name);
		return elements.getLength() == 0 ? null : ((Element) elements.item(0)).getAttribute("value");
	}

	// ---- git server API

	private void handleGit(HttpExchange exchange, String[] path) throws Exception {
		String user = authenticatedUser(exchange);
		if (path.length == 3 && path[2].equals("user") && exchange.getRequestMethod().equals("GET")) {
			if (user == null) {
				reply(exchange, 401, "{\"message\":\"unauthorized\"}");
			} else {
				JsonObject object = new JsonObject();
				object.addProperty("login", user);
				reply(exchange, 200, object.toString());
			}
		} else if (path.length == 5 && path[2].equals("org") && path[4].equals("repos") && exchange.getRequestMethod().equals("POST")) {
			if (user == null) {
				reply(exchange, 401, "{\"message\":\"unauthorized\"}");
				return;
			}
			String name = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject()
					.get("name").getAsString();
			File repository = new File(gitRoot, path[3] + File.separator + name + ".git");
			if (repository.exists()) {
				reply(exchange, 422, "{\"message\":\"The repository with the same name already exists.\"}");
				return;
			}
			Git.init().setBare(true).setDirectory(repository).call().close();
			LOGGER.info("Created bare repository {} for {}", repository, user);
			JsonObject object = new JsonObject();
			object.addProperty("name", name);
			object.addProperty("clone_url", repository.toURI().toString());
			reply(exchange, 201, object.toString());
		} else {
			reply(exchange, 404, "{\"message\":\"not found\"}");
		}
	}

	/**
	 * The user of a valid basic Authorization header, else null.
	 */
	private String authenticatedUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = credentials.substring(0, colon);
		return credentials.substring(colon + 1).equals(users.get(user)) ? user : null;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static class NotFound extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
