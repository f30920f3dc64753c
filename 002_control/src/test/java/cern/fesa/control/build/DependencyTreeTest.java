/*
 * Checks the order BuildManager gives to classes and documents. getDependencies follows a deploy
 * unit's classes through their associations and compositions and lists the deepest first.
 * sortFesaDocuments puts the design classes in dependency order, then the deploy unit, then the
 * instances. A relationship to a class found neither in the workspace nor in the releases must
 * throw.
 */
package cern.fesa.control.build;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DependencyTreeTest {

	private final File ws = folder("dependencies");

	/** A associates B, B composes C: deepest first; instance files go last. */
	@Test
	public void dependenciesAreSortedDeepestFirst() throws Exception {
		FesaDocument a = design(ws, "A", "<relationships>" + headers("association", "B") + "</relationships>");
		FesaDocument b = design(ws, "B", "<relationships>" + headers("composition", "C") + "</relationships>");
		FesaDocument c = design(ws, "C", "");
		FesaDocument du = deploy(ws, "DU", "<classes>" + headers("class", "A") + "</classes>");
		FesaDocument instance = instance(ws, "DU", "fec1", "");

		// The DU names only A, yet B and C are listed as well, reached through A→B→C; C has no
		// dependencies, so it comes first.
		assertEquals("[C 1.0.0, B 1.0.0, A 1.0.0]", BuildManager.getDependencies(du).toString());
		List<FesaDocument> documents = new ArrayList<FesaDocument>(Arrays.asList(instance, du, a, c, b));
		// The input is shuffled on purpose: instance, du, a, c, b must come out as c, b, a, du,
		// instance.
		assertEquals(Arrays.asList(c, b, a, du, instance), BuildManager.sortFesaDocuments(documents));

		FesaDocument zeta = design(ws, "Zeta", "");
		FesaDocument alpha = design(ws, "Alpha", "<relationships>" + headers("association", "Zeta") + "</relationships>");
		FesaDocument beta = design(ws, "Beta", "<relationships>" + headers("association", "Zeta") + "</relationships>");
		documents = new ArrayList<FesaDocument>(Arrays.asList(alpha, beta, zeta));
		// Alpha and Beta each depend only on Zeta, so Zeta leads; the two then follow as Alpha,
		// Beta, which is both their input order and their name order.
		assertEquals(Arrays.asList(zeta, alpha, beta), BuildManager.sortFesaDocuments(documents));

		// C is rewritten to associate an absent class, so resolving the DU's tree now fails and
		// names Missing 1.0.0.
		design(ws, "C", "<relationships>" + headers("association", "Missing") + "</relationships>");
		try {
			BuildManager.getDependencies(du);
			fail();
		} catch (FesaException e) {
			assertEquals("Unable to find local or released class: Missing 1.0.0", e.getMessage());
		}
	}
}
