package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instantiation unit (root "instantiation-unit", file extension .instance or .instancesubset).
 * Its name is the server name and its version the deploy unit's version. The layout is described
 * at the top of instantiation-unit.xsd.
 */
public class InstantiationClass extends FesaEntity {

	private static final String CLASSES = "/instantiation-unit/classes/class";

	public InstantiationClass(Document document) {
		super(document, "server-name", "deploy-unit-version");
	}

	public String getDeployUnitName() {
		return getInformation("deploy-unit-name");
	}

	public Version getDeployUnitVersion() throws FesaException {
		return getVersion();
	}

	public String getFecName() {
		return getInformation("fec-name");
	}

	public String getServerName() {
		return getInformation("server-name");
	}

	public List<Element> getClassElements() throws FesaException {
		return getElements(CLASSES);
	}

	public List<String> getClassNames() throws FesaException {
		return getNames(CLASSES);
	}

	public List<Element> getDeviceInstanceElements(String className) throws FesaException {
		return getElements(getByName(getClassElements(), className, "Class"), "device-instance");
	}

	public List<Element> getGlobalInstanceElements() throws FesaException {
		return getElements(CLASSES + "/global-instance");
	}

	/**
	 * The device-instance and global-instance elements of every class, in document order.
	 */
	public List<Element> getAllDeviceElements() throws FesaException {
		return getElements(CLASSES + "/device-instance | " + CLASSES + "/global-instance");
	}

	/**
	 * The device-instance or global-instance with the given name, null when there is none.
	 */
	public Element getAnyDeviceElement(String name) throws FesaException {
		for (Element device : getAllDeviceElements()) {
			if (device.getAttribute("name").equals(name)) {
				return device;
			}
		}
		return null;
	}

	public List<Element> getTimingDomainElements() throws FesaException {
		return getElements(CLASSES + "//timingDomain");
	}

	public List<Element> getClientNotificationThreadsElements(String className) throws FesaException {
		return getElements(getByName(getClassElements(), className, "Class"), "client-notification-threads/*");
	}
}
