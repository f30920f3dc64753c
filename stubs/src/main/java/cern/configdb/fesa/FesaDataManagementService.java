// Stand-in for the lab configuration database's FESA data management service (cern.configdb.fesa),
// which no registry serves: keeps the inserted documents in a Store folder per environment.
package cern.configdb.fesa;

import cern.configdb.fesa.domain.InstantiationUnitDefinition;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inserting a design or deploy unit of a name and version already stored replaces it. Inserting an
 * instantiation unit needs a server name and its deploy unit stored; it replaces the unit of the
 * same server, where a device without an ID keeps the ID stored under its name and a new device
 * name gets a new one.
 */
public class FesaDataManagementService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FesaDataManagementService.class);

	private static final Object LOCK = new Object();

	private final String environment;

	public FesaDataManagementService(String environment) {
		this.environment = environment;
	}

	/**
	 * The store of this environment, under the store root set when called.
	 */
	private Store store() {
		return new Store(new File(Store.root(), environment));
	}

	public void insertClassDesign(String xml, String user, String cpu) throws IOException {
		insertDesign(xml, user, cpu, "equipment-model");
	}

	public void insertDeployment(String xml, String user, String cpu) throws IOException {
		insertDesign(xml, user, cpu, "deploy-unit");
	}

	private void insertDesign(String xml, String user, String cpu, String root) throws IOException {
		Document document = parse(xml, root);
		synchronized (LOCK) {
			Store store = store();
			Store.Index index = store.readIndex();
			List<Store.Entry> entries = root.equals("deploy-unit") ? index.deployUnits : index.designs;
			try {
				FesaEntity entity = FesaEntityFactory.newFesaEntity(document);
				String name = entity.getName();
				String version = entity.getVersion().toString();
				Store.Entry entry = findEntry(entries, name, version);
				if (entry == null) {
					entry = new Store.Entry();
					entry.name = name;
					entry.version = version;
					entry.dbId = index.nextId++;
					entries.add(entry);
				}
				entry.fesaVersion = entity.getFesaVersion().toString();
				entry.cpu = cpu;
				entry.user = user;
				entry.file = root + "/" + name + "/" + version + ".xml";
				store.writeDocument(entry.file, document);
				store.writeIndex(index);
				LOGGER.info("Stored {} {} {} in {}", root, name, version, environment);
			} catch (FesaException e) {
				throw new IOException("Could not insert " + root + ": " + e.getMessage(), e);
			}
		}
	}

	public void insertInstantiationUnit(String xml, String user, String mode) throws IOException {
		Document document = parse(xml, "instantiation-unit");
		InstantiationClass unit = new InstantiationClass(document);
		synchronized (LOCK) {
			Store store = store();
			Store.Index index = store.readIndex();
			try {
				String server = unit.getServerName();
				if (server.isEmpty()) {
					throw new IOException("Could not insert instantiation unit: no server name");
				}
				String deployUnitVersion = unit.getDeployUnitVersion().toString();
				if (findEntry(index.deployUnits, unit.getDeployUnitName(), deployUnitVersion) == null) {
					throw new IOException("Could not insert instantiation unit " + server + ": deploy unit "
							+ unit.getDeployUnitName() + " " + deployUnitVersion + " is not stored in " + environment);
				}
				Store.Entry entry = findUnit(index, server);
				InstantiationClass stored = entry == null ? null : new InstantiationClass(XmlUtils.buildDocument(store.readDocument(entry)));
				List<Element> devices = unit.getAllDeviceElements();
				for (Element device : devices) {
					if (device.getAttribute("ID").matches("\\d+")) {
						index.nextId = Math.max(index.nextId, Integer.parseInt(device.getAttribute("ID")) + 1);
					}
				}
				for (Element device : devices) {
					if (device.getAttribute("ID").isEmpty()) {
						Element storedDevice = stored == null ? null : stored.getAnyDeviceElement(device.getAttribute("name"));
						String id = storedDevice == null ? "" : storedDevice.getAttribute("ID");
						device.setAttribute("ID", id.isEmpty() ? Integer.toString(index.nextId++) : id);
					}
				}
				if (entry == null) {
					entry = new Store.Entry();
					entry.name = server;
					index.instanceUnits.add(entry);
				}
				entry.deployUnit = unit.getDeployUnitName();
				entry.deployUnitVersion = unit.getDeployUnitVersion().toString();
				entry.fec = unit.getFecName();
				entry.fesaVersion = unit.getFesaVersion().toString();
				entry.mode = mode;
				entry.user = user;
				entry.file = "instance-unit/" + server + ".xml";
				store.writeDocument(entry.file, document);
				store.writeIndex(index);
				LOGGER.info("Stored instantiation unit {} of {} in {}", server, entry.deployUnit, environment);
			} catch (FesaException e) {
				throw new IOException("Could not insert instantiation unit: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The stored unit of that deploy unit and server, with its device IDs; null when there is none.
	 */
	public String extractInstantiationUnit(String deployUnitName, String serverName) throws IOException {
		synchronized (LOCK) {
			Store store = store();
			Store.Entry entry = findUnit(store.readIndex(), serverName);
			return entry == null || !entry.deployUnit.equals(deployUnitName) ? null : store.readDocument(entry);
		}
	}

	/**
	 * The stored unit matching the deploy unit, FEC, server and deploy unit version; null when there
	 * is none.
	 */
	public String extractInstantiationUnit(InstantiationUnitDefinition definition) throws IOException {
		synchronized (LOCK) {
			Store store = store();
			Store.Entry entry = findUnit(store.readIndex(), definition.getServerName());
			if (entry == null || !entry.deployUnit.equals(definition.getDeployUnitName()) || !entry.fec.equals(definition.getFecName())
					|| !entry.deployUnitVersion.equals(definition.getDeployUnitVersion())) {
				return null;
			}
			return store.readDocument(entry);
		}
	}

	/**
	 * @throws IOException when no unit of that server is stored
	 */
	public void removeInstantiationUnit(String serverName) throws IOException {
		synchronized (LOCK) {
			Store store = store();
			Store.Index index = store.readIndex();
			Store.Entry entry = findUnit(index, serverName);
			if (entry == null) {
				throw new IOException("No instantiation unit of server " + serverName + " in " + environment);
			}
			index.instanceUnits.remove(entry);
			store.writeIndex(index);
			store.deleteDocument(entry);
			LOGGER.info("Removed instantiation unit {} from {}", serverName, environment);
		}
	}

	private static Store.Entry findEntry(List<Store.Entry> entries, String name, String version) {
		Store.Entry entry = null;
		for (Store.Entry e : entries) {
			if (e.name.equals(name) && e.version.equals(version)) {
				entry = e;
			}
		}
		return entry;
	}

	private static Store.Entry findUnit(Store.Index index, String serverName) {
		for (Store.Entry entry : index.instanceUnits) {
			if (entry.name.equals(serverName)) {
				return entry;
			}
		}
		return null;
	}

	private static Document parse(String xml, String root) throws IOException {
		Document document;
		try {
			document = XmlUtils.buildDocument(xml);
		} catch (FesaException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (!document.getDocumentElement().getNodeName().equals(root)) {
			throw new IOException("Not a " + root + " document: " + document.getDocumentElement().getNodeName());
		}
		return document;
	}
}
