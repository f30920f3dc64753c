/*
 * Runs the Validator on a design and an instance written into a temporary workspace, and checks
 * the lab rules' messages, their count and their order. The checks run under both the Development
 * and the Production release environment. validate turns each FesaDocumentError into its string
 * form so messages can be matched by exact text, by prefix or by position. count tallies the
 * messages that start with a given severity. The test switches the release environment to
 * Production partway through, so the @After method sets it back to Development for the tests that
 * follow.
 */
package cern.fesa.control.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.LabTestSupport;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Validation through the lab context: the core and lab rules run on a design and on an instance.
 */
public class LabValidationTest {

	/**
	 * The design breaks several rules on purpose: Power is a plain setting property,
	 * DEVICE_CONTROL lacks REMOTE and DEVICE_POWER is missing. Both properties use id 1, and the
	 * 2D default has rows of length 2 and 1.
	 */
	static final String DESIGN = "<interface>\n<setting><setting-property name=\"Power\" id=\"1\"><set-action><server-action-ref server-action-name-ref=\"SetPower\"/></set-action></setting-property></setting>\n"
			+ "<acquisition><GSI-Status-Property name=\"Status\" id=\"1\"/></acquisition>\n</interface>\n"
			+ "<custom-types>\n<enum name=\"DEVICE_CONTROL\"><item symbol=\"LOCAL\" value=\"0\"/></enum>\n"
			+ "<enum name=\"DEVICE_STATUS\"><item symbol=\"A\" value=\"0\"/><item symbol=\"B\" value=\"1\"/></enum>\n</custom-types>\n"
			+ "<data><device-data><configuration><field name=\"f\"><array2D type=\"double\"/><default>{{1,2},{3}}</default></field>"
			+ "</configuration></device-data></data>\n<actions><server-action name=\"SetPower\"/></actions>";

	/**
	 * DEV-1 has a hyphen in its name, the expert state, an uneven 2D value (rows of 1 and 2) and
	 * SIS with accelerator ESR and mux BP. DEV_new ends in _new, and GX is a global instance name.
	 */
	static final String INSTANCE = "<device-instance name=\"DEV-1\" ID=\"5\" state=\"expert\"><configuration>"
			+ "<f><value>{{1},{2,3}}</value></f><timingDomain value=\"SIS\"/><accelerator value=\"ESR\"/>"
			+ "<acceleratorZone value=\"NONE\"/><mainMuxCriterion value=\"BP\"/></configuration></device-instance>\n"
			+ "<device-instance name=\"DEV_new\" ID=\"6\" state=\"operational\"/>\n"
			+ "<global-instance name=\"GX\" state=\"expert\"/>";

	@After
	public void restore() {
		// The release environment is a shared setting rather than per-test state, so it has to be
		// reset explicitly.
		LabTestSupport.setReleaseEnvironment("Development");
	}

	private static List<String> validate(FesaDocument document) {
		List<String> result = new ArrayList<String>();
		for (FesaDocumentError error : new Validator().validate(document, false)) {
			result.add(error.toString());
		}
		return result;
	}

	/**
	 * Matches on the message prefix, so passing "WARNING: " or "ERROR: " counts messages by
	 * severity.
	 */
	private static int count(List<String> errors, String start) {
		int count = 0;
		for (String error : errors) {
			if (error.startsWith(start)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void labRulesReportDesignAndInstanceProblemsAtTheLevelOfTheReleaseEnvironment() throws Exception {
		File workspace = LabTestSupport.newWorkspace("validation");
		FesaDocument design = LabTestSupport.design(workspace, "Cls", "7.0.0", DESIGN);
		FesaDocument instance = LabTestSupport.instance(workspace, "DU", "fec1", "Cls", "3.0.0", INSTANCE);
		// A second FEC folder, fec2, holds another DEV_new, so the cross-FEC name check has a
		// duplicate to find when fec1 is validated.
		LabTestSupport.instance(workspace, "DU", "fec2", "Cls", "3.0.0", "<device-instance name=\"DEV_new\" state=\"operational\"/>");

		// Development: the operational-design rules warn; duplicate IDs are errors, uneven 2D arrays warnings
		List<String> errors = validate(design);
		// The 12 messages are 11 warnings plus the single duplicate-ID error; the list is printed
		// if the size is off.
		assertEquals(errors.toString(), 12, errors.size());
		assertEquals(11, count(errors, "WARNING: "));
		assertTrue(errors.contains("WARNING: The property 'Init' is missing in Cls. It is relevant for operational FESA software."));
		assertTrue(errors.contains("WARNING: Operational class designs: the custom type DEVICE_POWER must exist in the design."));
		assertTrue(errors.contains("WARNING: Operational class designs: the DEVICE_CONTROL must contain the symbols REMOTE, LOCAL once."
				+ " at /equipment-model[1]/custom-types[1]/enum[1]"));
		assertTrue(errors.contains("WARNING: Operational class designs: non GSI-properties such as Power are not allowed."
				+ " at /equipment-model[1]/interface[1]/setting[1]/setting-property[1]"));
		// The last two positions are fixed: the ID check reports before the 2D array check, so
		// these index-based assertions depend on the rule order.
		assertTrue(errors.get(10).startsWith("ERROR: Duplicate internal ID found at /equipment-model[1]/interface[1]/acquisition[1]/GSI-Status-Property[1]"));
		assertTrue(errors.get(11).startsWith("WARNING: 2D array elements have different sizes in /equipment-model[1]/data[1]/device-data[1]/configuration[1]/field[1]/default[1]"));

		// Production: the same problems, now errors, except the 2D array warning
		LabTestSupport.setReleaseEnvironment("Production");
		errors = validate(design);
		// In Production the ten operational-rule warnings become errors, which with the duplicate
		// ID makes 11, while the 2D array message stays a warning at index 11.
		assertEquals(11, count(errors, "ERROR: "));
		assertTrue(errors.get(11).startsWith("WARNING: 2D array"));

		// The instance: names, states, device configuration, 2D arrays and names across FECs
		errors = validate(instance);
		// The instance is validated in Production, since the environment was not switched back.
		assertEquals(errors.toString(), 11, errors.size());
		assertTrue(errors.get(0).startsWith("WARNING: 2D array elements have different sizes in /instantiation-unit[1]/classes[1]/class[1]/device-instance[1]/configuration[1]/f[1]/value[1]"));
		assertTrue(errors.get(1).startsWith("ERROR: Invalid character in device-instance name + DEV-1."));
		assertTrue(errors.get(2).startsWith("ERROR: The device-instance name DEV_new contains '_new'."));
		// The single global instance GX draws four separate naming warnings that share this
		// prefix.
		assertEquals(4, count(errors, "WARNING: The global device-instance name GX should"));
		assertTrue(errors.contains("WARNING: Productive FESA device-instances: the device-instance state must be 'operational': DEV-1. Expert properties must not."));
		assertTrue(errors.contains("ERROR: accelerator 'ESR' is not a valid value for timingDomain 'SIS'"
				+ " at /instantiation-unit[1]/classes[1]/class[1]/device-instance[1]/configuration[1]/accelerator[1]"));
		assertTrue(errors.contains("ERROR: mainMuxCriterion 'BP' is not a valid value for timingDomain 'SIS'"
				+ " at /instantiation-unit[1]/classes[1]/class[1]/device-instance[1]/configuration[1]/mainMuxCriterion[1]"));
		// The two FECs may be named in either order, so both forms of the message are accepted.
		assertTrue(errors.contains("WARNING: Device-instance name 'DEV_new' is a duplicate on FECs fec2 and fec1.")
				|| errors.contains("WARNING: Device-instance name 'DEV_new' is a duplicate on FECs fec1 and fec2."));
	}
}
