/*
 * Spring bean that, after its setters inject a truststore path, a TNS admin directory and a
 * credential provider, copies both paths into JVM-wide system properties in afterPropertiesSet and
 * then logs whether the provider reports administrator rights. All setters must run before
 * afterPropertiesSet, since System.setProperty throws on a null value. isAdmin can also be called
 * on its own later.
 */
package cern.fesa.control.configuration;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Laboratory configuration class.
 * Sets the system properties for the SSL truststore and the Oracle TNS admin directory.
 * */
public class LabConfigurationManager implements InitializingBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabConfigurationManager.class);
	
	private String javaSSLTruststore;
	
	private String oracleNetTns_admin;
	
	private CredentialProvider credentialProvider;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		setSystemProperties();
		LOGGER.trace("Running FESA plug-in as FESA administrator " +isAdmin());
	}

	public void setJavaSSLTruststore(String truststore) {
		this.javaSSLTruststore = truststore;
	}

	public void setOracleNetTns_admin(String oracleNetTns_admin)
	{
		this.oracleNetTns_admin = oracleNetTns_admin;
	}
	
	public void setCredentialProvider(CredentialProvider credentialProvider)
	{
		this.credentialProvider = credentialProvider;
	}
	
	private void setSystemProperties() {
		System.setProperty("javax.net.ssl.trustStore", javaSSLTruststore);
		LOGGER.trace("Set javax.net.ssl.trustStore parameter to + " + System.getProperty("javax.net.ssl.trustStore"));
		System.setProperty("oracle.net.tns_admin", oracleNetTns_admin);
		LOGGER.trace("Set property oracle.net.tns_admin to " +System.getProperty("oracle.net.tns_admin"));
	}
	
	public boolean isAdmin()
	{
		boolean isAdmin=false;
		try
		{
			// A FesaException from the provider is only logged, and the method returns false, so
			// callers cannot tell a failed lookup from a non-admin user.
			isAdmin=credentialProvider.isAdmin();
		}
		catch(FesaException e)
		{
			LOGGER.error(e.getMessage());
		}
		
		return isAdmin;
	}
	
}
