package cern.fesa.control.synchronization;

import cern.fesa.model.version.Version;

/**
 * Gives the synchronizer of a framework version.
 */
public class SynchronizerFactory {

	private static final SynchronizerFactory INSTANCE = new SynchronizerFactory();

	public static SynchronizerFactory getInstance() {
		return INSTANCE;
	}

	public Synchronizer getSynchronizer(Version version) {
		return new Synchronizer(version);
	}
}
