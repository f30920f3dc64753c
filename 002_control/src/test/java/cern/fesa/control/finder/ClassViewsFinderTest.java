/*
 * Checks how ClassViewsFinder reads the generated views of the classes a design associates. A
 * workspace class's view lies under <ws>/<Class>/generated/xml, while a released class's view lies
 * in its release folder under ROOT. From these views it collects property names, and custom-type
 * names qualified as Class::Name, split by kind. A composition of an unknown class must fail with
 * a FesaXmlException that points at the composition element.
 */
package cern.fesa.control.finder;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.control.finder.ClassViewsFinder.ViewType;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaXmlException;

import java.io.File;
import java.util.stream.Collectors;

import org.junit.Test;

public class ClassViewsFinderTest {

	private final File ws = folder("views");

	/** M associates the local class L and the released class R. */
	@Test
	public void viewsAndAssociatedTypesOfLocalAndReleasedClasses() throws Exception {
		// L has one setting property, one subscribable acquisition property (A) and one plain one
		// (Q), plus a constant and one enum of each kind.
		design(ws, "L", "<interface><setting><setting-property name='S'/></setting><acquisition><acquisition-property name='A' subscribable='true'/>"
				+ "<acquisition-property name='Q'/></acquisition></interface><custom-types><constant name='C1' type='int32_t' value='1'/>"
				+ "<enum name='E1'/><bit-enum name='B1'/><state-enum name='S1'/></custom-types>");
		// R exists only as a design file in the release tree, not as a workspace project.
		File releasedR = new File(ROOT, "releases/fesa-class/R/1.0.0");
		write(new File(releasedR, "R.design"), designXml("R", FESA, "<interface><setting><setting-property name='T'/></setting></interface>"
				+ "<custom-types><struct name='St'/><constant name='C2' type='string' value='x'/></custom-types>"));
		DesignClass m = (DesignClass) design(ws, "M", "<relationships>" + headers("association", "L", "R") + "</relationships>").read();
		// The associations come back in header order, L then R.
		DesignClassHeader l = m.getAssociations().get(0);
		DesignClassHeader r = m.getAssociations().get(1);

		assertEquals(new File(ws, "L/generated/xml/LSchedulingView.xml"), ClassViewsFinder.getView(ws, l, ViewType.SCHEDULING));
		assertEquals(new File(releasedR, "RConstantsView.xml"), ClassViewsFinder.getView(ws, r, ViewType.CONSTANTS));
		// Q, the acquisition property without subscribable='true', is absent; A and S come from L
		// and T from R.
		assertEquals("[A, S, T]", ClassViewsFinder.getAssociatedClassProps(m, ws).toString());
		assertEquals("[L::C1, R::C2]", ClassViewsFinder.getAssociatedClassConstantNames(m, ws).toString());
		// B1 comes before E1 even though E1 is declared first; state-enums are kept apart and come
		// from their own method, below.
		assertEquals("[L::B1, L::E1]", ClassViewsFinder.getAssociatedClassEnumNames(m, ws).toString());
		assertEquals("[L::S1]", ClassViewsFinder.getAssociatedClassStateEnumNames(m, ws).toString());
		assertEquals("[R::St]", ClassViewsFinder.getAssociatedClassStructNames(m, ws).toString());
		// The combined list keeps each view's declaration order, all of L's types then all of R's:
		// C1, E1, B1, S1, then St, C2.
		assertEquals("[L::C1, L::E1, L::B1, L::S1, R::St, R::C2]", ClassViewsFinder.getAssociatedClassCustomTypeElements(m, ws).stream()
				.map(e -> e.getAttribute("name")).collect(Collectors.toList()).toString());
		// The two constants, C1 from L and C2 from R.
		assertEquals(2, ClassViewsFinder.getAssociatedClassConstantElements(m, ws).size());

		// N composes a class that exists neither in the workspace nor in the releases.
		DesignClass n = (DesignClass) design(ws, "N", "<relationships>" + headers("composition", "Missing") + "</relationships>").read();
		try {
			ClassViewsFinder.getComposedClassProps(n, ws);
			fail();
		} catch (FesaXmlException e) {
			// The error node is the composition element itself.
			assertEquals("composition", e.getErrorNode().getNodeName());
		}
	}
}
