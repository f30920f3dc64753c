package cern.fesa.model.version;

/**
 * A set of versions given one by one.
 */
public class VersionRange {

	private final Version[] versions;

	public VersionRange(Version[] versions) {
		this.versions = versions;
	}
}
