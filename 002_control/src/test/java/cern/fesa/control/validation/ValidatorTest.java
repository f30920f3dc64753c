/*
 * Runs Validator.validate on design, deploy-unit and instance documents written into a scratch
 * workspace, and compares the rendered error lists. The expected strings therefore fix both which
 * checks run and the order of their reports. The first design is built to break the schema, name
 * uniqueness, self-notification, constant references, event attributes, subscription and
 * visibility at once. The later documents each trigger one rule of their kind, and a truncated
 * file shows that a parse failure gives a FATAL entry.
 */
package cern.fesa.control.validation;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.model.document.FesaDocument;

import java.io.File;

import org.junit.Test;

public class ValidatorTest {

	private final File ws = folder("validation");
	/**
	 * One Validator instance is reused for the design, the deploy unit, the instance and the
	 * broken file below.
	 */
	private final Validator validator = new Validator();

	/** Schema errors with their position, CLX errors, and the six core rules of the context. */
	@Test
	public void validateReportsSchemaClxAndRuleErrors() throws Exception {
		FesaDocument design = write(new File(ws, "A/src/A.design"), designXml("A", FESA, "<interface><setting>"
				+ "<setting-property name='S' visibility='operational'><value-item name='v' direction='IN'><scalar type='int32_t' constant-name-ref='NOPE'/></value-item>"
				+ "<set-action><server-action-ref server-action-name-ref='SetS'/></set-action></setting-property></setting>"
				+ "<command><command-property name='S'><set-action/></command-property></command></interface>"
				+ "<actions><server-action name='SetS'><notified-property property-name-ref='S'/></server-action></actions>"
				+ "<events><logical-event name='E1' type='timer' subscribed-property-ref='S'/></events>").replace("<class-name>", "\n<author/><class-name>"));
		// Only the schema error carries a line and column; rule errors carry an XPath alone.
		// Schema errors come first, and the rule errors follow in a fixed order.
		assertEquals("ERROR: cvc-complex-type.2.4.a: Invalid content was found starting with element 'author'. One of '{class-name, version, fesa-version}' is expected."
				+ " (line 2, column 10) at /equipment-model[1]/information[1]\n"
				+ "ERROR: Property name 'S' is used more than once at /equipment-model[1]/interface[1]/setting[1]/setting-property[1]\n"
				+ "ERROR: Property name 'S' is used more than once at /equipment-model[1]/interface[1]/command[1]/command-property[1]\n"
				+ "ERROR: FesaRule: Property 'S' must not notify itself explicitly. at /equipment-model[1]/actions[1]/server-action[1]/notified-property[1]\n"
				+ "ERROR: The constant 'NOPE' does not exist. Only constants defined in the class design or associated classes are allowed"
				+ " at /equipment-model[1]/interface[1]/setting[1]/setting-property[1]/value-item[1]/scalar[1]/@constant-name-ref\n"
				+ "ERROR: The attribute subscribed-property-ref is only applicable in 'on-subscription' type events at /equipment-model[1]/events[1]/logical-event[1]\n"
				+ "ERROR: The property S does not exist or is not subscribable at /equipment-model[1]/events[1]/logical-event[1]\n"
				+ "ERROR: Property \"S\" cannot have operational visibility because it has IN value-items. at /equipment-model[1]/interface[1]/setting[1]/setting-property[1]",
				text(validator.validate(design, false)));

		// Rewriting the same file replaces the earlier design, so this run sees only a command
		// property without a set-action; startsWith leaves any later reports unchecked.
		write(design, designXml("A", FESA, "<interface><command><command-property name='Reset'/></command></interface>"));
		assertTrue(text(validator.validate(design, false)).startsWith(
				"ERROR: Property 'Reset' has no set-action at /equipment-model[1]/interface[1]/command[1]/command-property[1]\n"));

		// With two client notifications at the same prio 3, the second one, A:N2, is reported.
		FesaDocument du = deploy(ws, "DU", "<scheduler><client-notification name='A:N1' prio='3'/><client-notification name='A:N2' prio='3'/></scheduler>");
		assertEquals("ERROR: Client notification 'A:N2' does not respect the prio ordering. ' at /deploy-unit[1]/scheduler[1]/client-notification[2]",
				text(validator.validate(du, false)));

		FesaDocument instance = instance(ws, "DU", "fec1", "<classes><class name='A'><event-configuration name='EC'><source/></event-configuration></class></classes>");
		// The event configuration's source element has no children, and the error points at that
		// source element.
		assertEquals("ERROR: Event configuration element EC can't be empty. at /instantiation-unit[1]/classes[1]/class[1]/event-configuration[1]/source[1]",
				text(validator.validate(instance, false)));

		// The file ends inside unclosed tags, so parsing fails and the result starts with a FATAL
		// entry naming the file.
		FesaDocument broken = write(new File(ws, "B/src/B.design"), "<equipment-model>\n<information>");
		assertTrue(text(validator.validate(broken, false)).startsWith("FATAL: Document B.design has not been parsed correctly: XML document structures must start and end"));
	}
}
