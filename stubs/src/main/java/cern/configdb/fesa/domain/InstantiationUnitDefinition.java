// Stand-in for the lab configuration database client's instantiation unit key (cern.configdb.fesa), which no registry serves.
package cern.configdb.fesa.domain;

/**
 * Names one instantiation unit: its deploy unit, FEC, server and deploy unit version.
 */
public class InstantiationUnitDefinition {

	private final String deployUnitName;
	private final String fecName;
	private final String serverName;
	private final String deployUnitVersion;

	public InstantiationUnitDefinition(String deployUnitName, String fecName, String serverName, String deployUnitVersion) {
		this.deployUnitName = deployUnitName;
		this.fecName = fecName;
		this.serverName = serverName;
		this.deployUnitVersion = deployUnitVersion;
	}

	public String getDeployUnitName() {
		return deployUnitName;
	}

	public String getFecName() {
		return fecName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getDeployUnitVersion() {
		return deployUnitVersion;
	}
}
