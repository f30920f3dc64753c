package cern.fesa.control.synchronization;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.version.Version;

import java.io.File;

import org.junit.Test;

public class SynchronizerTest {

	private final File ws = folder("subsets");

	@Test
	public void subsetsAreGeneratedInProjectSubsetFolder() throws Exception {
		Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(new Version(FESA));
		FesaDocument design = design(ws, "A", "<interface><subset-interfaces><subset name='ALite'/></subset-interfaces></interface>");
		assertEquals(new File(ws, "A/subset"), synchronizer.synchronizeSubsets(design));
		assertTrue(new File(ws, "A/subset/ALite.subset").exists());
		assertNull(synchronizer.synchronizeSubsets(design(ws, "B", "")));
	}
}
