package cern.fesa.control.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.LabTestSupport;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.junit.Test;

/**
 * Loading the lab context runs the configuration manager; isAdmin asks the credential provider.
 */
public class LabConfigurationManagerTest {

	@Test
	public void contextSetsSystemPropertiesAndIsAdminFollowsCredentialProvider() {
		String tnsAdmin = new File(LabTestSupport.BASE, "tns").getPath();
		LabConfigurationManager configuration = ServiceLocator.getService(LabConfigurationManager.class);
		assertEquals(tnsAdmin, System.getProperty("oracle.net.tns_admin"));
		assertEquals(System.getProperty("java.home") + "/lib/security/cacerts", System.getProperty("javax.net.ssl.trustStore"));

		CredentialProvider credentials = ServiceLocator.getService(CredentialProvider.class);
		String user = System.getProperty("user.name");
		try {
			assertFalse(configuration.isAdmin());
			credentials.setAdminUsers("root," + user);
			assertTrue(configuration.isAdmin());
			// the provider fails for an unknown user: the failure is logged and read as not admin
			System.clearProperty("user.name");
			assertFalse(configuration.isAdmin());
		} finally {
			System.setProperty("user.name", user);
			credentials.setAdminUsers("");
		}
	}
}
