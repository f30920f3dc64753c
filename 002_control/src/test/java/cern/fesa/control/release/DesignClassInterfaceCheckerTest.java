/*
 * Tests DesignClassInterfaceChecker by comparing one fixed released design with local copies made
 * by text replacement on its body. Each check clears the shared problem list, rewrites
 * local.design and returns whether the checker saw a difference. messages() then renders what the
 * checker appended, one problem per line, as the problem's simple class name and its message. The
 * released design holds a non-multiplexed setting property with a scalar and a four-element array
 * value-item, a subscribable acquisition property, and a two-item enum.
 */
package cern.fesa.control.release;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class DesignClassInterfaceCheckerTest {

	/**
	 * Every replacement in the tests acts on this text, so each "from" string must occur in it, or
	 * the local copy stays identical and no change is reported.
	 */
	private static final String RELEASED = "<interface><setting><setting-property name='S' multiplexed='false'>"
			+ "<value-item name='v' direction='INOUT'><scalar type='int32_t'/></value-item>"
			+ "<value-item name='w' direction='INOUT'><array type='double'><dim>4</dim></array></value-item></setting-property></setting>"
			+ "<acquisition><acquisition-property name='A' subscribable='true'/></acquisition></interface>"
			+ "<custom-types><enum name='E'><item symbol='ON' value='1'/><item symbol='OFF' value='0'/></enum></custom-types>";

	private final File folder = folder("interface");
	/**
	 * released.design is written once per test instance and never rewritten; only local.design
	 * changes between checks.
	 */
	private final FesaDocument released = write(new File(folder, "released.design"), designXml("C", FESA, RELEASED));
	private final List<ReleaseProblem> problems = new ArrayList<ReleaseProblem>();

	/** Compares the released design with a copy where each pair (from, to) is replaced. */
	private boolean check(String... replacements) throws Exception {
		// The checker appends to the list it is given, so clearing first keeps messages() limited
		// to the current comparison.
		problems.clear();
		String body = RELEASED;
		// Arguments come in pairs of from and to, applied in order, so a later pair sees the text
		// left by the earlier ones.
		for (int i = 0; i < replacements.length; i += 2) {
			// String.replace changes every occurrence, so a pattern such as name='A' affects each
			// element that carries it.
			body = body.replace(replacements[i], replacements[i + 1]);
		}
		FesaDocument local = write(new File(folder, "local.design"), designXml("C", FESA, body));
		return new DesignClassInterfaceChecker().isInterfaceDifferent(released, local, problems);
	}

	private String messages() {
		return problems.stream().map(p -> p.getClass().getSimpleName() + ": " + p.getMessage()).collect(Collectors.joining("\n"));
	}

	@Test
	public void interfaceChangesAreFound() throws Exception {
		// Replacing "" with "" leaves the text as it is, so the local copy equals the released one
		// and nothing is reported.
		assertFalse(check("", ""));
		assertTrue(problems.isEmpty());

		// A rename is reported as two problems: the old property removed and the new one added.
		assertTrue(check("name='A'", "name='Z'"));
		assertEquals("InterfaceChange: Property : A removed.\nInterfaceChange: Property : Z added.", messages());

		assertTrue(check("multiplexed='false'", "multiplexed='true'"));
		assertEquals("InterfaceChange: Property with name: S has multiplexed flag different from the released class property flag.", messages());

		// every value-item change is reported: v's type element and w's dimension
		assertTrue(check("<scalar type='int32_t'/>", "<array type='int32_t'/>", "<dim>4", "<dim>5"));
		assertEquals("InterfaceChange: Value-tem with name: v in propertyS has type changed from scalar to array\n"
				+ "PropertyValueItemChange: S value-item w dimension(s) have been changed", messages());

		// Changing one attribute and adding another gives one CustomTypeChange per attribute, with
		// comment listed before value.
		assertTrue(check("value='1'", "value='2' comment='new'"));
		assertEquals("CustomTypeChange: Attribute of \"item\" comment has been changed in \nCustomTypeChange: Attribute of \"item\" value has been changed in ", messages());

		assertTrue(check("enum name='E'", "enum name='T'"));
		assertEquals("CustomTypeChange: Custom-type with name: E has been removed.\nCustomTypeChange: Custom-type with name: T has been added.", messages());
		// For a removed custom type, the problem keeps the released element and has no local
		// element.
		assertNull(problems.get(0).localElement);
		assertEquals("E", problems.get(0).releasedElement.getAttribute("name"));

		// unchanged custom types stay unchanged when the list already holds problems
		assertFalse(new DesignClassInterfaceChecker().checkCustomTypeChanges(released, released, problems));
	}
}
