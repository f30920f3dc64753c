package cern.fesa.model.xml;

import static org.junit.Assert.assertEquals;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

public class ConstantsViewTest {

	private static ConstantsView view(String... nameTypeValue) throws FesaException {
		StringBuilder xml = new StringBuilder("<equipment-model><custom-types>");
		for (int i = 0; i < nameTypeValue.length; i += 3) {
			xml.append("<constant name='").append(nameTypeValue[i]).append("' type='").append(nameTypeValue[i + 1])
					.append("' value='").append(nameTypeValue[i + 2]).append("'/>");
		}
		xml.append("<enum name='E'/></custom-types></equipment-model>");
		return new ConstantsView(new DesignClass(XmlUtils.buildDocument(xml.toString())), null);
	}

	@Test
	public void valuesAreEvaluatedWithReferencesToOtherConstants() throws Exception {
		ConstantsView view = view("SIZE", "int32_t", "4", "MAX", "int32_t", "2 * (SIZE + 1) - -1", "HALF", "int32_t", "MAX / 2",
				"RATIO", "double", "MAX / 2.0", "NAME", "string", "abc");
		List<Element> constants = view.getDesignConstants();
		assertEquals(5, constants.size());
		assertEquals("4", view.getEvaluatedValue(constants.get(0)));
		assertEquals("11", view.getEvaluatedValue(constants.get(1)));
		assertEquals("5", view.getEvaluatedValue(constants.get(2)));
		assertEquals("5.5", view.getEvaluatedValue(constants.get(3)));
		assertEquals(DesignClass.ConstantType.STRING.toString(), view.getType(constants.get(4)));
	}

	@Test(expected = FesaException.class)
	public void unknownReferenceFails() throws Exception {
		ConstantsView view = view("A", "int32_t", "B + 1");
		view.getEvaluatedValue(view.getDesignConstants().get(0));
	}
}
