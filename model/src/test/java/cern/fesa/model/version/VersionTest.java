package cern.fesa.model.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.exception.FesaException;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesOrdersAndComparesByNumbers() throws FesaException {
		Version version = new Version("7.4.10");
		assertEquals(7, version.major);
		assertEquals(4, version.minor);
		assertEquals(10, version.tiny);
		assertEquals("7.4.10", version.toString());
		assertTrue(version.greaterThan(new Version("7.4.9")));
		assertTrue(version.lowerThan(new Version("7.5.0")));
		assertTrue(version.greaterOrEqual(new Version(7, 4, 10)));
		assertEquals(new FwkVersion("7.4.10", new Version(0, 0, 0), false, false, null), version);
		assertEquals(version, new FwkVersion("7.4.10", new Version(0, 0, 0), false, false, null));
		assertFalse(version.isDev());
		assertTrue(new Version("7.4.10-DEV").isDev());
		assertEquals(new Version(2, 3, 0), Version.createVersionNoCheck("2.3"));
		assertEquals(version, new Version(" 7.4.10\n"));
	}

	@Test
	public void rejectsMalformedVersions() {
		for (String text : new String[] { "7.4", "a.b.c" }) {
			try {
				new Version(text);
				fail("accepted " + text);
			} catch (FesaException e) {
				// expected
			}
		}
	}
}
