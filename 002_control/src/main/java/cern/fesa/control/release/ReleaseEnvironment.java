package cern.fesa.control.release;

/**
 * A release environment (for instance development, integration or production), named in the
 * Spring context.
 */
public class ReleaseEnvironment {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
