/*
 * Builds sorted catalogues of framework and code-generator versions by scanning version
 * directories in the locations given by the ResourceLocator. For framework versions it reads
 * per-directory marker files, checks admin rights through the CredentialProvider, and can tag each
 * version with the CPUs that have a matching directory. All sets are in descending order, so the
 * "latest" lookups take the first suitable element. The credential provider and resource locator
 * must be set before any lookup runs, and each lookup rescans the file system.
 */
package cern.fesa.control.version;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.version.VersionRange;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersionManager.class);

	/**
	 * Marker files looked up inside each framework version directory: one hides the version from
	 * non-admins, one holds the minimum plugin version, and one holds a warning text.
	 */
	private static final String HIDE_FWK_FILE = ".unreleased";
	private static final String MIN_PLUGIN_VERSION_FILE = ".plugin_version_min";
    private static final String WARNING_MESSAGE_FILE = ".warning";
	public static final String PLUGIN_NEEDS_UPDATE = "plugin needs update";

	private CredentialProvider credentialProvider;
	private ResourceLocator resourceLocator;
	/**
	 * Filled only by setEnabledId; stays null until that setter runs.
	 */
	private VersionRange enabledIdVersionRange;
	private boolean checkCpuCompatibility;

	public boolean isCheckCpuCompatibility() {
		return checkCpuCompatibility;
	}

	public void setCheckCpuCompatibility(boolean checkCpuCompatibility) {
		this.checkCpuCompatibility = checkCpuCompatibility;
	}

	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	public void setResourceLocator(ResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

	/**
	 * Splits the comma-separated sequence and parses each part as a Version; a part that fails to
	 * parse is logged and its array slot is left unset.
	 */
	public void setEnabledId(String idSequence) {
		String[] ids = idSequence.split(",");
		Version[] versions = new Version[ids.length];
		for (int i = 0; i < ids.length; i++) {
			try {
				versions[i] = new Version(ids[i]);
			} catch (FesaException e) {
				LOGGER.error("Failed to create version {}. check your spring property value", ids[i]);
			}
		}
		this.enabledIdVersionRange = new VersionRange(versions);
	}

	/**
	 * Walks the set in its descending order and returns the first element, or the first non-dev
	 * one when includeDev is false; returns null for an empty set or when every entry is dev.
	 */
	private Version getLatestVersion(SortedSet<Version> versions, boolean includeDev) {
		for (Version version : versions) {
			if (!version.isDev() || includeDev) {
				return version;
			}
		}
		return null;
	}

	public SortedSet<FwkVersion> getAvailableFesaVersions() {
		// Reverse natural ordering puts the highest version first, and equal-comparing entries
		// collapse, so a version found in two locations keeps the entry from the earlier location.
		SortedSet<FwkVersion> availableVersions = new TreeSet<FwkVersion>(Collections.reverseOrder());
		// When the admin check fails, the user is treated as a non-admin and unreleased versions
		// stay out.
		boolean isAdmin = false;
		try {
			isAdmin = credentialProvider.isAdmin();
		} catch (FesaException e) {
			LOGGER.error("Could not determine if user is admin");
		}
		List<File> frameworkLocations = resourceLocator.getAllFrameworkLocations();
		for (int i = 0; i < frameworkLocations.size(); i++) {
			File framework = frameworkLocations.get(i);
			Set<File> versions = FileUtils.listDirectories(framework);
			for (File v : versions) {
			    String directoryName = v.getName();
			    // Directory names without a dot are not version directories and are skipped.
			    if (!directoryName.contains(".")) {
			        LOGGER.debug("Not a FESA version: " + v.getAbsolutePath());
			        continue; //skip it, keep listing current directory
                }
				try {
					boolean isUnreleased = new File(v, HIDE_FWK_FILE).exists();
					// Default used when the minimum plugin version file is absent or cannot be
					// read or parsed.
					Version minPluginVersion = new Version(0, 0, 0);
					// Only the first location counts as local, and only when a local base
					// resources location exists.
					boolean local = (resourceLocator.hasLocalBaseResourcesLocation() && i == 0);
					// Unreleased versions reach the set only for admins (see the check below), and
					// there they are flagged hidden.
					boolean hidden = isAdmin && isUnreleased;
					File warningMessageFile = new File(v, WARNING_MESSAGE_FILE);
                    String warningMessage = null;
                    if (warningMessageFile.exists()) {
                        try {
                            warningMessage = FileUtils.readFile(warningMessageFile);
                        } catch (IOException e) {
                            LOGGER.error("Could not read file {}", warningMessageFile.getName());
                        }
                    }

					if (!isUnreleased || isAdmin) {
						File minversionFile = new File(v, MIN_PLUGIN_VERSION_FILE);
						if (minversionFile.exists()) {
							try {
								minPluginVersion = new Version(FileUtils.readFile(minversionFile));
							} catch (IOException e) {
								LOGGER.error("Could not read file {}", minversionFile.getName());
							} catch (FesaException e) {
								LOGGER.error("Could not get version from file");
							}
						}
						availableVersions.add(new FwkVersion(v.getName(), minPluginVersion, local, hidden, warningMessage));
					}
				} catch (FesaException e) {
					LOGGER.error("Could not create framework version {}", v.getName());
				}
			}
		}
		// A version gains a CPU when that CPU's framework location has a directory whose name
		// equals the version's toString(); a CPU whose location cannot be resolved is logged and
		// skipped.
		if (checkCpuCompatibility) {
			BuildManager buildmanager = ServiceLocator.getService(BuildManager.class);
			String[] cpus = buildmanager.getCpuList();
			for (String cpu : cpus) {
				try {
					File cpuFrameworkDirectory = resourceLocator.getCpuFrameworkLocation(cpu);
					Set<String> cpuVersions = getCpuVersionsAsString(cpuFrameworkDirectory);
					for (FwkVersion version : availableVersions) {
						if (cpuVersions.contains(version.toString())) {
							version.addCompatibleCpu(cpu);
						}
					}
				} catch (FesaException e) {
					LOGGER.error("Could not check compatibility for CPU {}", cpu);
				}
			}
		}
		return availableVersions;
	}

	private Set<String> getCpuVersionsAsString(File cpuFrameworkDirectory) {
		Set<String> cpuVersionsAsString = new HashSet<String>();
		Set<File> cpuVersions = FileUtils.listDirectories(cpuFrameworkDirectory);
		for (File file : cpuVersions) {
			cpuVersionsAsString.add(file.getName());
		}
		return cpuVersionsAsString;
	}

	/**
	 * Runs a full rescan and returns the highest non-dev framework version, or null if there is
	 * none.
	 */
	public FwkVersion getLatestFesaVersion() {
		SortedSet<FwkVersion> availableVersions = getAvailableFesaVersions();
		for (FwkVersion version : availableVersions) {
			if (!version.isDev()) {
				return version;
			}
		}
		return null;
	}

	/**
	 * Unlike the framework scan, every subdirectory name is tried as a Version, and names that
	 * fail to parse are only logged.
	 */
	private SortedSet<Version> getAllVersionsFromLocations(List<File> locations) {
		SortedSet<Version> availableVersions = new TreeSet<Version>(Collections.reverseOrder());
		for (int i = 0; i < locations.size(); i++) {
			File directory = locations.get(i);
			Set<File> versions = FileUtils.listDirectories(directory);
			for (File v : versions) {
				try {
					availableVersions.add(new Version(v.getName()));
				} catch (FesaException e) {
					LOGGER.error("Could not create version {} from directory {}", v.getName(), directory);
				}
			}
		}
		return availableVersions;
	}

	/**
	 * Rescans all framework versions and returns the first one that version.equals accepts, or
	 * null.
	 */
	public FwkVersion getFwkVersionFromVersion(Version version) {
		SortedSet<FwkVersion> availableFesaVersions = getAvailableFesaVersions();
		for (FwkVersion fwkVersion : availableFesaVersions) {
			if (version.equals(fwkVersion)) {
				return fwkVersion;
			}
		}
		return null;
	}

	public SortedSet<Version> getAvailableCodegenCoreStandaloneVersions() {
		return getAllVersionsFromLocations(resourceLocator.getAllCodegenCoreStandaloneLocations());
	}

	public SortedSet<Version> getAvailableCodegenStandaloneVersions() {
		return getAllVersionsFromLocations(resourceLocator.getAllCodegenStandaloneLocations());
	}

	/**
	 * With includeDev true, the highest version is returned even if it is a dev build.
	 */
	public Version getLatestCodegenCoreStandaloneVersion(boolean includeDev) {
		SortedSet<Version> availableVersions = getAvailableCodegenCoreStandaloneVersions();
		return getLatestVersion(availableVersions, includeDev);
	}

	public Version getLatestCodegenStandaloneVersion(boolean includeDev) {
		SortedSet<Version> availableVersions = getAvailableCodegenStandaloneVersions();
		return getLatestVersion(availableVersions, includeDev);
	}

	public VersionRange getEnabledIdVersionRange() {
		return enabledIdVersionRange;
	}

}
