/*
 * Runs each validation rule directly on an entity parsed from an XML string, passing project M
 * inside a scratch workspace, and compares the rendered errors. The helpers property and item
 * build setting or command properties, with an optional server-action reference and value-items
 * bound to a data field, so that each test reads as a list of cases for one rule. Rules gated by
 * version get a threshold and are run on the same body at the FESA version from the support code
 * and at 1.0.0. Rules that resolve associated classes see designs written beside M in the
 * workspace.
 */
package cern.fesa.control.validation.internal;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** The branches of the six core rules, each run on entities read from small documents. */
public class RulesTest {

	private final File ws = folder("rules");
	/**
	 * Every rule receives this folder; the designs of associated classes such as L and P are
	 * written into ws next to it.
	 */
	private final File project = new File(ws, "M");

	private String run(ValidationRule rule, String xml) throws Exception {
		// The expected strings show one error per line, with "" when the rule reports nothing.
		return text(rule.execute(project, entity(xml)));
	}

	private static String property(String kind, String name, String items, String action) {
		// A null action gives an empty set-action; a name gives a server-action-ref to that
		// action, which need not exist, as with U below. Visibility is always expert, so the
		// operational-visibility check never fires here.
		return "<" + kind + "-property name='" + name + "' visibility='expert'>" + items + "<set-action>"
				+ (action == null ? "" : "<server-action-ref server-action-name-ref='" + action + "'/>") + "</set-action></" + kind + "-property>";
	}

	private static String item(String direction, String field) {
		// Every value-item is an int32_t scalar named i; only its direction and the data field it
		// references vary.
		return "<value-item name='i' direction='" + direction + "'><scalar type='int32_t'/><data-field-ref field-name-ref='" + field + "'/></value-item>";
	}

	@Test
	public void automaticNotification() throws Exception {
		AutomaticNotificationRule rule = new AutomaticNotificationRule();
		// With the threshold at 2.0.0, the body at version 1.0.0 below reports nothing, while the
		// same body at FESA reports S.
		rule.setAsOfVersion("2.0.0");
		// C writes field f, which the setting property S returns: C must not notify S; it may notify
		// the setting T (other field), an acquisition, a property of another class (::), and U
		// notifies nothing (no server action).
		String body = "<interface><setting>" + property("setting", "S", item("INOUT", "f"), null) + property("setting", "T", item("OUT", "g"), null)
				+ property("setting", "U", "", "Missing") + "</setting><acquisition><acquisition-property name='A'/></acquisition><command>"
				+ property("command", "C", item("IN", "f"), "DoC") + "</command></interface><actions><server-action name='DoC'>"
				+ "<notified-property property-name-ref='S'/><notified-property property-name-ref='T'/><notified-property property-name-ref='A'/>"
				+ "<notified-property property-name-ref='O::S'/></server-action></actions>";
		// Only S is reported: its value-item uses field f, which C's IN value-item also uses. T
		// uses g, A is an acquisition, and O::S belongs to another class.
		assertEquals("ERROR: FesaRule: Property 'C' must not notify setting-property 'S' explicitly because it's notified by built-in automatic notifications."
				+ " at /equipment-model[1]/actions[1]/server-action[1]/notified-property[1]", run(rule, designXml("M", FESA, body)));
		assertEquals("", run(rule, designXml("M", "1.0.0", body)));
		// A deploy unit has no properties or actions, and this rule returns nothing for it.
		assertEquals("", run(rule, deployXml("DU", "")));
	}

	@Test
	public void customTypeRefs() throws Exception {
		// L is written as its own project, so that M's association to L can resolve L::K and L::E.
		design(ws, "L", "<custom-types><enum name='E'/><constant name='K' type='int32_t' value='1'/></custom-types>");
		CustomTypeRefRule rule = new CustomTypeRefRule();
		String body = "<relationships>" + headers("association", "L") + "</relationships><custom-types><constant name='N' type='int32_t' value='2'/>"
				+ "<struct name='St'><field name='a' constant-name-ref='L::K'/><field name='b' constant-name-ref='X'/></struct></custom-types>"
				+ "<data><device-data><configuration><field name='f'><custom-type-scalar data-type-name-ref='L::E'/></field>"
				+ "<field name='g'><custom-type-scalar data-type-name-ref='E'/></field><field name='h'><array constant-name-ref='N'/></field></configuration></device-data></data>";
		// L::K and L::E resolve in the associated class, and N resolves in M itself. Unqualified X
		// and E both fail, so a type or constant from an associated class needs its class prefix.
		assertEquals("ERROR: The constant 'X' does not exist. Only constants defined in the class design or associated classes are allowed"
				+ " at /equipment-model[1]/custom-types[1]/struct[1]/field[2]/@constant-name-ref\n"
				+ "ERROR: The custom type 'E' does not exist. Only custom types defined in the class design or associated classes are allowed"
				+ " at /equipment-model[1]/data[1]/device-data[1]/configuration[1]/field[2]/custom-type-scalar[1]/@data-type-name-ref",
				run(rule, designXml("M", FESA, body)));
		try {
			// An association to a class with no design on disk makes the rule throw a
			// RuntimeException with a fixed message instead of returning an error.
			run(rule, designXml("M", FESA, "<relationships>" + headers("association", "Missing") + "</relationships>"));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Could not execute CustomTypeRefRule", e.getMessage());
		}
	}

	@Test
	public void emptyEventConfiguration() throws Exception {
		String instance = instanceXml("DU", "fec1", "<classes><class name='A'><event-configuration name='EC'><source><timing-event name='EV'/></source>"
				+ "<extra>text</extra></event-configuration></class></classes>");
		// The source holds a timing-event and passes. The extra element is reported although it
		// holds text, so text content alone does not make an element non-empty.
		assertEquals("ERROR: Event configuration element EC can't be empty. at /instantiation-unit[1]/classes[1]/class[1]/event-configuration[1]/extra[1]",
				run(new EmptyEventConfigurationRule(), instance));
		// A design has no event configurations, so this rule returns nothing for it.
		assertEquals("", run(new EmptyEventConfigurationRule(), designXml("M", FESA, "")));
	}

	@Test
	public void onSubscribableProperty() throws Exception {
		// P offers A as subscribable and Q as a plain acquisition property.
		design(ws, "P", "<interface><acquisition><acquisition-property name='A' subscribable='true'/><acquisition-property name='Q'/></acquisition></interface>");
		String body = "<relationships>" + headers("association", "P") + "</relationships><events><logical-event name='E1' type='on-subscription' subscribed-property-ref='A'/>"
				+ "<logical-event name='E2' type='on-subscription' subscribed-property-ref='Q'/><logical-event name='E3' type='timer'/></events>";
		// E1 names A without a prefix and passes, because the associated class P declares A
		// subscribable. E2's Q exists but is not subscribable. E3 is a timer event and is not
		// checked.
		assertEquals("ERROR: The property Q does not exist or is not subscribable at /equipment-model[1]/events[1]/logical-event[2]",
				run(new OnSubscribablePropertyRule(), designXml("M", FESA, body)));
	}

	@Test
	public void prioOrderOfDeployUnit() throws Exception {
		// L1 (prio 5, order 3) then L2 (prio 8, order 4): order must not rise with prio; L3 mixes
		// orders; L4 has orders but no prio; L5 has no order and is not checked.
		String body = "<included><scheduling-unit name='s3' prio-order='3'/><scheduling-unit name='s4' prio-order='4'/>"
				+ "<client-notification name='A:N1' prio-order='1'/><client-notification name='A:N2' prio-order='2'/></included><scheduler>"
				+ "<concurrency-layer name='L2' prio='8'><scheduling-unit scheduling-unit-name-ref='s4'/></concurrency-layer>"
				+ "<concurrency-layer name='L1' prio='5'><scheduling-unit scheduling-unit-name-ref='s3'/></concurrency-layer>"
				+ "<concurrency-layer name='L3' prio='9'><scheduling-unit scheduling-unit-name-ref='s3'/><scheduling-unit scheduling-unit-name-ref='s4'/></concurrency-layer>"
				+ "<concurrency-layer name='L4'><scheduling-unit scheduling-unit-name-ref='s3'/></concurrency-layer><concurrency-layer name='L5' prio='1'/>"
				+ "<client-notification name='A:N1' prio='2'/><client-notification name='A:N2' prio='4'/><client-notification name='B:N' prio='1'/></scheduler>";
		// Positions count document order, so L2, written first, is concurrency-layer[1]. A:N1
		// (prio 2, order 1) and A:N2 (prio 4, order 2) repeat the inversion for notifications. B:N
		// has no included entry and is not reported.
		assertEquals("ERROR: Concurrency layer 'L2' does not respect the prio ordering defined at class level at /deploy-unit[1]/scheduler[1]/concurrency-layer[1]\n"
				+ "ERROR: Concurrency layer 'L3' contains scheduling units with different prio-order at /deploy-unit[1]/scheduler[1]/concurrency-layer[3]\n"
				+ "ERROR: Concurrency layer 'L4' needs a prio attribute because it contains schedulings units with prio-order defined at /deploy-unit[1]/scheduler[1]/concurrency-layer[4]\n"
				+ "ERROR: Client notification 'A:N2' does not respect the prio ordering. ' at /deploy-unit[1]/scheduler[1]/client-notification[2]",
				run(new PrioRule(), deployXml("DU", body)));
	}

	@Test
	public void prioOrderOfInstance() throws Exception {
		String instance = instanceXml("DU", "fec1", "<classes><class name='A'><client-notification-threads><thread prio='20'/><thread/><thread prio='10'/>"
				+ "<thread prio='15'/></client-notification-threads></class></classes>");
		// The thread prios in order are 20, none, 10 and 15. Only the fourth is reported, because
		// 15 rises above the 10 before it; the thread without a prio is not reported.
		assertEquals("ERROR: Client notification 'thread' does not respect the prio ordering at /instantiation-unit[1]/classes[1]/class[1]/client-notification-threads[1]/thread[4]",
				run(new PrioRule(), instance));
	}

	@Test
	public void settingsWithInputOnlyItems() throws Exception {
		SettingsInputOnlyItemsRule rule = new SettingsInputOnlyItemsRule();
		rule.setInvalidAfterFesaVersion("2.0.0");
		String body = "<interface><setting>" + property("setting", "S", item("IN", "f"), null) + property("setting", "T", item("INOUT", "g"), null)
				+ "</setting></interface>";
		// S has an IN value-item and is reported as a WARNING, not an ERROR. T, whose value-item
		// is INOUT, passes, and the 1.0.0 copy below passes entirely.
		assertEquals("WARNING: Property \"S\" has IN value-items (deprecated); it cannot have operational visibility. at /equipment-model[1]/interface[1]/setting[1]/setting-property[1]",
				run(rule, designXml("M", FESA, body)));
		assertEquals("", run(rule, designXml("M", "1.0.0", body)));
	}
}
