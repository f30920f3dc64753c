/*
 * Runs the lab validation rules one at a time on small entities built from XML strings, and
 * compares their exact messages. design and instance wrap a body in the root element and
 * information block that the rules read. items builds enum items, and renamed swaps element names
 * for strings built at run time. run executes rules in the given order and prefixes each message
 * with the rule's simple class name; errors strips that prefix again. Most rules get a null
 * project path; only the cross-FEC name check gets a deploy-unit folder from a temporary
 * workspace.
 */
package cern.fesa.control.validation.internal;

import static org.junit.Assert.assertEquals;

import cern.fesa.control.LabTestSupport;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.NodeList;

/**
 * Branches of the lab rules, run one by one on small entities (the release environment is the
 * context's default, Development).
 */
public class LabRulesTest {

	/**
	 * Shared information block for designs; the rules under test read nothing from it beyond its
	 * presence in the document.
	 */
	private static final String INFO = "<information><class-name>Cls</class-name><version>1.0.0</version><fesa-version>7.0.0</fesa-version></information>";

	/**
	 * Builds a DOM document from the string and lets the factory choose the entity type from its
	 * root element: equipment-model, instantiation-unit or deploy-unit.
	 */
	private static FesaEntity entity(String xml) throws Exception {
		return FesaEntityFactory.newFesaEntity(XmlUtils.buildDocument(xml));
	}

	private static FesaEntity design(String body) throws Exception {
		return entity("<equipment-model>" + INFO + body + "</equipment-model>");
	}

	/**
	 * The framework version is a parameter because the device-configuration rule changes what it
	 * checks with it. All devices sit in a single class element named Cls on fec1.
	 */
	private static FesaEntity instance(String fesaVersion, String body) throws Exception {
		return entity("<instantiation-unit><information><deploy-unit-name>DU</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version>"
				+ "<fec-name>fec1</fec-name><server-name>DU_M.fec1</server-name><fesa-version>" + fesaVersion
				+ "</fesa-version></information><classes><class name=\"Cls\">" + body + "</class></classes></instantiation-unit>");
	}

	/**
	 * Only symbol attributes are written, so an enum built here has items without values; for
	 * example items("ON", "OFF") gives two item elements.
	 */
	private static String items(String... symbols) {
		StringBuilder items = new StringBuilder();
		for (String symbol : symbols) {
			items.append("<item symbol=\"").append(symbol).append("\"/>");
		}
		return items.toString();
	}

	/** Gives the elements of that name a name built at run time, as in a document edited in memory. */
	private static FesaEntity renamed(FesaEntity entity, String name) {
		NodeList elements = entity.getXmlDocument().getElementsByTagName(name);
		for (int i = 0; i < elements.getLength(); i++) {
			// The new name has the same characters as the literal but is a distinct String object,
			// so the test shows the rule matches element names by content. A null namespace keeps
			// the renamed node in no namespace, like the parsed original.
			entity.getXmlDocument().renameNode(elements.item(i), null, new StringBuilder(name).toString());
		}
		return entity;
	}

	/**
	 * Rules run in array order, and all of each rule's messages come before the next rule's, so
	 * expected lists must follow that order.
	 */
	private static List<String> run(File projectPath, FesaEntity entity, ValidationRule... rules) {
		LabTestSupport.BASE.getPath(); // the lab context's settings, before the rules load it
		List<String> result = new ArrayList<String>();
		for (ValidationRule rule : rules) {
			for (FesaDocumentError error : rule.execute(projectPath, entity)) {
				// The rule's simple name is joined to the message by a single space; errors()
				// relies on that first space to remove it.
				result.add(rule.getClass().getSimpleName() + " " + error);
			}
		}
		return result;
	}

	/**
	 * The eight rules a compliant operational design must pass together, covering properties,
	 * custom types, IDs and 2D array defaults.
	 */
	private static final ValidationRule[] DESIGN_RULES = { new LabAllOperationalGSIPropertesRule(), new LabDeviceControlCheckRule(),
			new LabDevicePowerCheckRule(), new LabDevicePowerStateCheckRule(), new LabDeviceStatusItemCheckRule(),
			new LabNonGSIPropertyUsageRule(), new LabCheckIDAttributesRule(), new LabCheck2DArrayContentRule() };

	@Test
	public void operationalDesignWithGsiPropertiesAndCompleteCustomTypesPasses() throws Exception {
		// Every required property kind appears once with a distinct id, and each custom type has
		// exactly its required symbols. The 2D defaults are {{1,2},{3,4}}, with two rows of two,
		// and the flat {1,2}, both of which pass the array check.
		FesaEntity design = design("<interface><acquisition><GSI-Version-Property name=\"V\" id=\"1\"/><GSI-Status-Property name=\"S\" id=\"2\"/>"
				+ "<GSI-ModuleStatus-Property name=\"M\" id=\"3\"/><GSI-DeviceDescription-Property name=\"D\" id=\"4\"/></acquisition>"
				+ "<command><GSI-Reset-Property name=\"R\" id=\"5\"/><GSI-Init-Property name=\"I\" id=\"6\"/><GSI-Power-Property name=\"P\" id=\"7\"/></command></interface>"
				+ "<custom-types><enum name=\"DEVICE_CONTROL\">" + items("REMOTE", "LOCAL") + "</enum>"
				+ "<enum name=\"DEVICE_POWER\">" + items("ON", "OFF", "UNKNOWN") + "</enum>"
				+ "<enum name=\"DEVICE_POWER_STATE\">" + items("POWER_UP", "POWER_DOWN", "UNKNOWN", "ON", "STANDBY", "OFF") + "</enum>"
				+ "<enum name=\"DEVICE_STATUS\">" + items("A", "B", "C", "D") + "</enum></custom-types>"
				+ "<data><device-data><configuration><field name=\"f\"><array2D type=\"int32_t\"/><default>{{1,2},{3,4}}</default></field>"
				+ "<field name=\"g\"><array2D type=\"int32_t\"/><default>{1,2}</default></field></configuration></device-data></data>");
		// An empty list means none of the eight rules reported anything, warnings included.
		assertEquals(List.of(), run(null, design, DESIGN_RULES));
	}

	@Test
	public void customTypeItemsAreCountedAndIndented2DArraysChecked() throws Exception {
		// DEVICE_CONTROL repeats REMOTE, DEVICE_POWER_STATE has five items without POWER_DOWN,
		// DEVICE_STATUS has no items, and DEVICE_POWER has ON plus an item without a symbol. The
		// 2D field's children are indented with newlines and tabs, and its rows hold 1 and 2
		// elements.
		FesaEntity design = design("<custom-types><enum name=\"DEVICE_CONTROL\">" + items("REMOTE", "LOCAL", "REMOTE") + "</enum>"
				+ "<enum name=\"DEVICE_POWER_STATE\">" + items("POWER_UP", "UNKNOWN", "ON", "STANDBY", "OFF") + "</enum>"
				+ "<enum name=\"DEVICE_STATUS\"/><enum name=\"DEVICE_POWER\">" + items("ON") + "<item value=\"1\"/></enum></custom-types>"
				+ "<data><device-data><configuration><field name=\"f\">\n\t<array2D type=\"int32_t\"/>\n\t<default>{{1},{2,3}}</default>\n</field>"
				+ "</configuration></device-data></data>");
		// The rules are not run in document order; the enum indexes [1] to [4] in the messages
		// come from document order, while the message order follows this rule order.
		List<String> errors = run(null, design, new LabDeviceControlCheckRule(), new LabDevicePowerStateCheckRule(), new LabDeviceStatusItemCheckRule(),
				new LabDevicePowerCheckRule(), new LabCheck2DArrayContentRule());
		// DEVICE_POWER_STATE draws two separate messages, one for having five items instead of six
		// and one for the symbols, while each other enum draws one. The 2D message appears
		// although the field's children are surrounded by whitespace text nodes.
		assertEquals(List.of(
				"LabDeviceControlCheckRule WARNING: Operational class designs: the DEVICE_CONTROL must contain the symbols REMOTE, LOCAL once."
						+ " at /equipment-model[1]/custom-types[1]/enum[1]",
				"LabDevicePowerStateCheckRule WARNING: Operational class designs: the DEVICE_POWER_STATE must have six items"
						+ " (UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP). at /equipment-model[1]/custom-types[1]/enum[2]",
				"LabDevicePowerStateCheckRule WARNING: Operational class designs: the DEVICE_POWER_STATE must contain the symbols"
						+ " UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP once. at /equipment-model[1]/custom-types[1]/enum[2]",
				"LabDeviceStatusItemCheckRule WARNING: Operational class designs: the DEVICE_STATUS may not have more than four items."
						+ " at /equipment-model[1]/custom-types[1]/enum[3]",
				"LabDevicePowerCheckRule WARNING: Operational class designs: the custom type DEVICE_POWER must have items named ON and OFF"
						+ " at least. at /equipment-model[1]/custom-types[1]/enum[4]",
				"LabCheck2DArrayContentRule WARNING: 2D array elements have different sizes in"
						+ " /equipment-model[1]/data[1]/device-data[1]/configuration[1]/field[1]/default[1]. This will crash at runtime."
						+ " at /equipment-model[1]/data[1]/device-data[1]/configuration[1]/field[1]/default[1]"), errors);
	}

	@Test
	public void unequal2DArraysAreFoundWhateverStringHoldsTheElementName() throws Exception {
		FesaEntity design = design("<data><device-data><configuration><field name=\"f\"><array2D type=\"int32_t\"/><default>{{1},{2,3}}</default>"
				+ "</field></configuration></device-data></data>");
		FesaEntity instance = instance("7.0.0", "<device-instance name=\"D1\"><configuration><f><value>{{1},{2,3}}</value></f></configuration></device-instance>");
		// Each check expects exactly one message: the array2D element in the design and the value
		// element in the instance, both renamed at run time.
		assertEquals(1, run(null, renamed(design, "array2D"), new LabCheck2DArrayContentRule()).size());
		assertEquals(1, run(null, renamed(instance, "value"), new LabCheck2DArrayContentRule()).size());
	}

	@Test
	public void deviceConfigurationFollowsTimingDomainAndFrameworkVersion() throws Exception {
		// D1 is FAIR with zone ESR_RING and mux USER, and D2 is UNI with accelerator NONE. D3 is
		// NONE with mux SEQ, D4 is the unknown domain LOCAL with accelerator XYZ, and D5 is SIS
		// with zone FOO and mux USER.
		String devices = "<device-instance name=\"D1\"><configuration><timingDomain value=\"FAIR\"/><accelerator value=\"SIS18\"/>"
				+ "<acceleratorZone value=\"ESR_RING\"/><mainMuxCriterion value=\"USER\"/></configuration></device-instance>"
				+ "<device-instance name=\"D2\"><configuration><timingDomain value=\"UNI\"/><accelerator value=\"NONE\"/></configuration></device-instance>"
				+ "<device-instance name=\"D3\"><configuration><timingDomain value=\"NONE\"/><accelerator value=\"UNILAC\"/>"
				+ "<mainMuxCriterion value=\"SEQ\"/></configuration></device-instance>"
				+ "<device-instance name=\"D4\"><configuration><timingDomain value=\"LOCAL\"/><accelerator value=\"XYZ\"/></configuration></device-instance>"
				+ "<device-instance name=\"D5\"><configuration><timingDomain value=\"SIS\"/><accelerator value=\"SIS18\"/>"
				+ "<acceleratorZone value=\"FOO\"/><mainMuxCriterion value=\"USER\"/></configuration></device-instance>";
		// Common path prefix; each expected message completes it with the device index and the
		// offending element.
		String at = " at /instantiation-unit[1]/classes[1]/class[1]/device-instance[";
		List<String> errors = errors(run(null, instance("3.0.0", devices), new LabDeviceConfigurationRule()));
		// zones are checked for FAIR from 2.3.2 to before 4.2.0; an unknown timing domain passes, NONE allows only the mux criterion NONE
		assertEquals(List.of("ERROR: acceleratorZone 'ESR_RING' is not a valid value for accelerator 'SIS18'" + at + "1]/configuration[1]/acceleratorZone[1]",
				"ERROR: mainMuxCriterion 'USER' is not a valid value for timingDomain 'FAIR'" + at + "1]/configuration[1]/mainMuxCriterion[1]",
				"ERROR: accelerator 'NONE' is not a valid value for timingDomain 'UNI'" + at + "2]/configuration[1]/accelerator[1]",
				"ERROR: accelerator 'NONE' is not a valid value for timingDomain 'UNI'" + at + "2]/configuration[1]/accelerator[1]",
				"ERROR: mainMuxCriterion 'SEQ' is not a valid value for timingDomain 'NONE'" + at + "3]/configuration[1]/mainMuxCriterion[1]"), errors);
		// At 4.2.0 the zone check no longer applies, so the ESR_RING message drops out and the
		// remaining four, indexes 1 to 4, are expected unchanged. D2's accelerator message is
		// reported twice in both versions.
		assertEquals(errors.subList(1, 5), errors(run(null, instance("4.2.0", devices), new LabDeviceConfigurationRule())));
		// At 2.0.1 the rule reports nothing for any device, so every configuration check needs a
		// version above that one.
		assertEquals(List.of(), run(null, instance("2.0.1", devices), new LabDeviceConfigurationRule()));
	}

	@Test
	public void deviceStatesDuplicateIdsAndGlobalNames() throws Exception {
		// GD_A and GD_B share ID 7. GD_A is operational and GD_B is expert, D9 has no state, and a
		// global-instance element is named after the deploy unit, class and FEC.
		FesaEntity instance = instance("7.0.0", "<device-instance name=\"GD_A\" ID=\"7\" state=\"operational\"/>"
				+ "<device-instance name=\"GD_B\" ID=\"7\" state=\"expert\"/><device-instance name=\"D9\"/>"
				+ "<global-instance name=\"GD_DU_Cls.fec1\" state=\"operational\"/>");
		// GD_A, whose name starts with GD_, must be expert; D9 without a state must be
		// operational. The duplicate ID is reported once, at its second occurrence GD_B. The
		// global-instance element draws no message from any of the three rules.
		assertEquals(List.of("LabDeviceStateCheckRule WARNING: Productive FESA device-instances: the global device-instance state must be 'expert':"
				+ " GD_A. Expert properties must not.",
				"LabDeviceStateCheckRule WARNING: Productive FESA device-instances: the device-instance state must be 'operational':"
						+ " D9. Expert properties must not.",
				"LabCheckIDAttributesRule WARNING: Duplicate device-instance ID found for GD_B (/instantiation-unit[1]/classes[1]/class[1]/device-instance[2])."
						+ " This will not work in the FESA database. at /instantiation-unit[1]/classes[1]/class[1]/device-instance[2]"),
				run(null, instance, new LabDeviceStateCheckRule(), new LabCheckIDAttributesRule(), new LabGlobalDeviceInstanceNameRule()));
	}

	@Test
	public void deviceNamesAreComparedBetweenEveryTwoFecs() throws Exception {
		// A is placed on fec1 and fec2 and B on fec3 and fec4, so there are two duplicated names,
		// each on a different pair of FECs.
		File workspace = LabTestSupport.newWorkspace("names");
		FesaDocument fec1 = LabTestSupport.instance(workspace, "DU", "fec1", "Cls", "7.0.0", "<device-instance name=\"A\"/>");
		LabTestSupport.instance(workspace, "DU", "fec2", "Cls", "7.0.0", "<device-instance name=\"A\"/>");
		LabTestSupport.instance(workspace, "DU", "fec3", "Cls", "7.0.0", "<device-instance name=\"B\"/>");
		LabTestSupport.instance(workspace, "DU", "fec4", "Cls", "7.0.0", "<device-instance name=\"B\"/>");
		// Two messages are expected although fec1's document contains only A, so the rule also
		// compares FECs that do not include the one being validated. The project path is the DU
		// folder holding the FEC folders.
		assertEquals(2, run(new File(workspace, "DU"), fec1.read(), new LabValidateDeviceNamesAcrossInstantiations()).size());
	}

	@Test
	public void splitModeIsReportedOncePerExecutable() throws Exception {
		// Only the second executable has an rt element, so exactly one split-mode warning is
		// expected, located at executable[2]/rt[1].
		FesaEntity deployUnit = entity("<deploy-unit><information><deploy-unit-name>DU</deploy-unit-name><version>1.0.0</version>"
				+ "<fesa-version>7.0.0</fesa-version></information><executable><server/></executable>"
				+ "<executable><server/><rt/></executable></deploy-unit>");
		assertEquals(List.of("LabSplitModeUsageRule WARNING: FESA release procedure does not work for FESA software in split mode."
				+ " Please provide your own. at /deploy-unit[1]/executable[2]/rt[1]"), run(null, deployUnit, new LabSplitModeUsageRule()));
	}

	/**
	 * Removes the rule-name prefix by cutting after the first space, which works because rule
	 * class names contain no spaces; for example "LabDeviceConfigurationRule ERROR: x" becomes
	 * "ERROR: x".
	 */
	private static List<String> errors(List<String> ruleErrors) {
		List<String> errors = new ArrayList<String>();
		for (String error : ruleErrors) {
			errors.add(error.substring(error.indexOf(' ') + 1));
		}
		return errors;
	}
}
