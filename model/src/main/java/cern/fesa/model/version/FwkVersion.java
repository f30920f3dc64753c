/*
 * Extends a parsed version number with framework settings and the set of CPUs that framework build
 * supports. The name must parse as a version, and CPUs are added one at a time after construction.
 */
package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

import java.util.Set;
import java.util.TreeSet;

/**
 * A framework version found in a framework location, with the CPUs it is built for.
 */
public class FwkVersion extends Version {

	private final Version minPluginVersion;
	private final boolean local;
	private final boolean hidden;
	private final String warningMessage;
	/**
	 * The TreeSet keeps CPU names sorted and drops duplicates. getCompatibleCpus hands out this
	 * set itself, so callers see later additions.
	 */
	private final Set<String> compatibleCpus = new TreeSet<String>();

	public FwkVersion(String name, Version minPluginVersion, boolean local, boolean hidden, String warningMessage) throws FesaException {
		super(name);
		this.minPluginVersion = minPluginVersion;
		this.local = local;
		this.hidden = hidden;
		this.warningMessage = warningMessage;
	}

	public void addCompatibleCpu(String cpu) {
		compatibleCpus.add(cpu);
	}

	public Set<String> getCompatibleCpus() {
		return compatibleCpus;
	}
}
