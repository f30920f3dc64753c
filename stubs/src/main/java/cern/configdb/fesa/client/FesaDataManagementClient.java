// Stand-in for the lab configuration database client (cern.configdb.fesa), which no registry serves.
package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;

import java.util.EnumMap;
import java.util.Map;

/**
 * One client per database environment; each serves the store folder of its environment (see
 * {@link cern.configdb.fesa.Store}).
 */
public class FesaDataManagementClient {

	/**
	 * The databases; each keeps its documents in the store's sub-folder "dev", "int" or "pro".
	 */
	public enum DbEnvironment {
		DEV_GSI("dev"), INT_GSI("int"), PRO_GSI("pro");

		private final String folder;

		DbEnvironment(String folder) {
			this.folder = folder;
		}

		public String getFolder() {
			return folder;
		}
	}

	private static final Map<DbEnvironment, FesaDataManagementClient> CLIENTS = new EnumMap<DbEnvironment, FesaDataManagementClient>(DbEnvironment.class);

	private final FesaDataManagementService service;

	private FesaDataManagementClient(DbEnvironment environment) {
		service = new FesaDataManagementService(environment.getFolder());
	}

	public static synchronized FesaDataManagementClient getInstance(DbEnvironment environment) {
		return CLIENTS.computeIfAbsent(environment, FesaDataManagementClient::new);
	}

	public FesaDataManagementService getDataManagementService() {
		return service;
	}
}
