package cern.fesa.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.w3c.dom.Element;

public class EntityTest {

	private static final DesignClass DESIGN = design();

	private static DesignClass design() {
		try {
			return new DesignClass(XmlUtils.buildDocument("<equipment-model><information><class-name>C</class-name>"
					+ "<version>1.0.0</version><fesa-version>7.0.0</fesa-version></information>"
					+ "<relationships><association name='B' version='1.0.0'/><composition name='A' version='2.0.0'/></relationships>"
					+ "<interface><setting><setting-property name='S'/></setting>"
					+ "<acquisition><acquisition-property name='Q' subscribable='true'/><acquisition-property name='R' subscribable='false'/></acquisition>"
					+ "<command><command-property name='K'/></command></interface>"
					+ "<actions><server-action name='SetS'/></actions></equipment-model>"));
		} catch (FesaException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> names(List<? extends DesignClassHeader> headers) {
		return headers.stream().map(h -> h.getName() + " " + h.getVersion()).collect(Collectors.toList());
	}

	private static void assertThrows(ThrowingCall call) {
		try {
			call.run();
			fail("FesaException expected");
		} catch (FesaException e) {
			// expected
		}
	}

	private interface ThrowingCall {
		void run() throws FesaException;
	}

	@Test
	public void headerLists() throws Exception {
		assertEquals(Arrays.asList("B 1.0.0"), names(DESIGN.getAssociations()));
		assertEquals(Arrays.asList("A 2.0.0"), names(DESIGN.getCompositions()));
		assertEquals(Arrays.asList("B 1.0.0", "A 2.0.0"), names(DESIGN.getRelationships()));
		assertTrue(DESIGN.getCompositions().get(0).compareTo(DESIGN.getAssociations().get(0)) < 0);

		DeployUnit deployUnit = new DeployUnit(XmlUtils.buildDocument("<deploy-unit><classes><class name='X' version='1.0.0'/>"
				+ "<class name='Y' version='3.1.0'/></classes></deploy-unit>"));
		assertEquals(Arrays.asList("X 1.0.0", "Y 3.1.0"), names(deployUnit.getClasses()));
		assertEquals("3.1.0", deployUnit.getClassHeader("Y").getVersion().toString());
		assertThrows(() -> deployUnit.getClassHeader("Z"));
	}

	@Test
	public void propertyLookupsThrowForAMissingName() throws Exception {
		assertEquals("acquisition-property", DESIGN.getPropertyByName("Q").getNodeName());
		assertTrue(DESIGN.isSettingProperty("S"));
		assertFalse(DESIGN.isSettingProperty("K"));
		assertEquals(Arrays.asList("K", "Q", "R", "S"), DESIGN.getPropertyNames().stream().collect(Collectors.toList()));
		assertEquals(Arrays.asList("Q", "S"), DESIGN.getSubscribableProperties().stream().collect(Collectors.toList()));
		assertEquals("SetS", DESIGN.getActionByName("SetS").getAttribute("name"));

		assertThrows(() -> DESIGN.getPropertyByName("Missing"));
		assertThrows(() -> DESIGN.isSettingProperty("Missing"));
		assertThrows(() -> DESIGN.getActionByName("Missing"));
	}

	@Test
	public void deviceLookups() throws Exception {
		InstantiationClass instance = new InstantiationClass(XmlUtils.buildDocument("<instantiation-unit><classes>"
				+ "<class name='C1'><device-instance name='D1'/><global-instance name='GD_1'/><device-instance name='D2'/>"
				+ "<client-notification-threads><t prio='2'/><t/></client-notification-threads></class>"
				+ "<class name='C2'><device-instance name='D3'><configuration><timingDomain value='FAIR'/><accelerator value='SIS'/></configuration></device-instance></class>"
				+ "</classes></instantiation-unit>"));
		List<String> all = instance.getAllDeviceElements().stream().map(e -> e.getAttribute("name")).collect(Collectors.toList());
		assertEquals(Arrays.asList("D1", "GD_1", "D2", "D3"), all);
		assertEquals(Arrays.asList("C1", "C2"), instance.getClassNames());
		assertEquals(2, instance.getDeviceInstanceElements("C1").size());
		assertEquals(1, instance.getGlobalInstanceElements().size());
		assertEquals(2, instance.getClientNotificationThreadsElements("C1").size());
		assertEquals("global-instance", instance.getAnyDeviceElement("GD_1").getNodeName());
		assertNull(instance.getAnyDeviceElement("D9"));

		Element timingDomain = instance.getTimingDomainElements().get(0);
		assertEquals("SIS", instance.getSingleElement(timingDomain, "../accelerator").getAttribute("value"));
		assertNull(instance.getSingleElement(timingDomain, "../acceleratorZone"));
		assertNull(instance.getSingleElement(null, "../acceleratorZone"));
		assertThrows(() -> instance.getDeviceInstanceElements("C9"));
	}
}
