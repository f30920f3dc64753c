package cern.fesa.control.resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Knows which accelerators belong to a timing domain and which accelerator zones belong to an
 * accelerator. The values are read from device-configuration.properties beside this class
 * ("accelerators.<timing domain>" and "zones.<accelerator>", comma-separated).
 */
public class DeviceConfigurationManager {

	private static final String CONFIGURATION_FILE = "device-configuration.properties";

	private final Properties configuration = new Properties();

	public DeviceConfigurationManager() throws IOException {
		try (InputStream in = DeviceConfigurationManager.class.getResourceAsStream(CONFIGURATION_FILE)) {
			configuration.load(in);
		}
	}

	/**
	 * The accelerators of a timing domain, or null when the timing domain is unknown.
	 */
	public Set<String> getAccelerators(String timingDomain) {
		return getValues("accelerators." + timingDomain);
	}

	/**
	 * The accelerator zones of an accelerator, or null when the accelerator is unknown.
	 */
	public Set<String> getAcceleratorZones(String accelerator) {
		return getValues("zones." + accelerator);
	}

	private Set<String> getValues(String key) {
		String values = configuration.getProperty(key);
		if (values == null) {
			return null;
		}
		Set<String> result = new TreeSet<String>();
		for (String value : values.split(",")) {
			result.add(value.trim());
		}
		return result;
	}
}
