package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Locates the installed frameworks and code generators. A base resources folder holds
 * {@code fesa-fwk/<version>} (with {@code fesa-fwk/<cpu>/<version>} for the versions built for a
 * CPU), {@code fesa-codegen-core/<version>} and {@code fesa-codegen/<version>}. An optional local
 * base resources folder, laid out the same way, is searched first.
 */
public class ResourceLocator {

	private static final String FRAMEWORK = "fesa-fwk";
	private static final String CODEGEN_CORE_STANDALONE = "fesa-codegen-core";
	private static final String CODEGEN_STANDALONE = "fesa-codegen";

	private String baseResourcesLocation;
	private String localBaseResourcesLocation;

	public void setBaseResourcesLocation(String baseResourcesLocation) {
		this.baseResourcesLocation = baseResourcesLocation;
	}

	public void setLocalBaseResourcesLocation(String localBaseResourcesLocation) {
		this.localBaseResourcesLocation = localBaseResourcesLocation;
	}

	public boolean hasLocalBaseResourcesLocation() {
		return localBaseResourcesLocation != null && !localBaseResourcesLocation.isEmpty();
	}

	public List<File> getAllFrameworkLocations() {
		return getAllLocations(FRAMEWORK);
	}

	public List<File> getAllCodegenCoreStandaloneLocations() {
		return getAllLocations(CODEGEN_CORE_STANDALONE);
	}

	public List<File> getAllCodegenStandaloneLocations() {
		return getAllLocations(CODEGEN_STANDALONE);
	}

	public File getCpuFrameworkLocation(String cpu) throws FesaException {
		File location = new File(new File(baseResourcesLocation, FRAMEWORK), cpu);
		if (!location.isDirectory()) {
			throw new FesaException("No framework folder for CPU " + cpu + ": " + location);
		}
		return location;
	}

	private List<File> getAllLocations(String folder) {
		List<File> locations = new ArrayList<File>();
		if (hasLocalBaseResourcesLocation()) {
			locations.add(new File(localBaseResourcesLocation, folder));
		}
		locations.add(new File(baseResourcesLocation, folder));
		return locations;
	}
}
