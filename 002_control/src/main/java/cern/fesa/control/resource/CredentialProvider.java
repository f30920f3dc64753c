package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;

import java.util.Arrays;

/**
 * The user running the tools (the {@code user.name} system property) and whether that user is one
 * of the administrators listed in the Spring context.
 */
public class CredentialProvider {

	private String adminUsers = "";

	/**
	 * Comma-separated user names.
	 */
	public void setAdminUsers(String adminUsers) {
		this.adminUsers = adminUsers;
	}

	public String getUserName() {
		return System.getProperty("user.name");
	}

	public boolean isAdmin() throws FesaException {
		String userName = getUserName();
		if (userName == null) {
			throw new FesaException("Unknown user");
		}
		return Arrays.asList(adminUsers.split(",")).contains(userName);
	}
}
