/*
 * Answers questions about a class design by passing XPath queries to the FesaEntity helpers
 * getElements, getNames, getHeaders and getByName. The queries are grouped by area: relationships
 * to other classes, interface properties and actions, events, custom types, references to
 * constants and custom types, and data fields. Nested enums hold the element names and attribute
 * values the code compares against, such as value-item type elements, directions and property
 * visibilities. Name queries that need ordering return TreeSets, which sort names and drop
 * duplicates.
 */
package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class design (root "equipment-model", file extension .design or .subset). The layout is
 * described at the top of design.xsd.
 */
public class DesignClass extends FesaEntity {

	private static final String INTERFACE = "/equipment-model/interface/";
	/**
	 * A single XPath union matches the children of the setting, acquisition and command sections
	 * in one query.
	 */
	private static final String PROPERTIES = INTERFACE + "setting/* | " + INTERFACE + "acquisition/* | " + INTERFACE + "command/*";
	private static final String CUSTOM_TYPES = "/equipment-model/custom-types/";
	private static final String RELATIONSHIPS = "/equipment-model/relationships/";

	/**
	 * The kinds of value-item and field types; each is the name of the type element.
	 */
	public enum FieldType {
		/**
		 * Each constant holds the element name that appears under a value-item or field; for
		 * example, ARRAY2D maps to array2D.
		 */
		SCALAR("scalar"), ARRAY("array"), ARRAY2D("array2D"), STRING("string"), STRING_ARRAY("string-array"),
		CUSTOM_TYPE_SCALAR("custom-type-scalar"), CUSTOM_TYPE_ARRAY("custom-type-array");

		private final String elementName;

		FieldType(String elementName) {
			this.elementName = elementName;
		}

		/**
		 * A static lookup from a constant to its element name; for example,
		 * getFieldType(STRING_ARRAY) gives string-array.
		 */
		public static String getFieldType(FieldType fieldType) {
			return fieldType.elementName;
		}
	}

	/**
	 * The values of a value-item's "direction" attribute.
	 */
	public enum Direction {
		IN, OUT, INOUT;

		/**
		 * INOUT counts as both input and output: isInput is false only for OUT, and isOutput is
		 * false only for IN.
		 */
		public boolean isInput() {
			return this != OUT;
		}

		public boolean isOutput() {
			return this != IN;
		}

		/**
		 * Compares against the constant name, so the attribute text must be exactly IN, OUT or
		 * INOUT in upper case.
		 */
		public boolean equalsValue(String value) {
			return name().equals(value);
		}
	}

	/**
	 * The values of a property's "visibility" attribute.
	 */
	public enum Visibility {
		OPERATIONAL("operational"), EXPERT("expert"), DEVELOPMENT("development");

		private final String value;

		Visibility(String value) {
			this.value = value;
		}

		/**
		 * Unlike Direction, this compares against lower-case text, so "operational" matches
		 * OPERATIONAL and "OPERATIONAL" does not.
		 */
		public boolean equalsValue(String value) {
			return this.value.equals(value);
		}
	}

	/**
	 * The values of a constant's "type" attribute that the code tells apart.
	 */
	public enum ConstantType {
		STRING("string");

		private final String value;

		ConstantType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public DesignClass(Document document) {
		// The base class receives the element names that hold the class name and its version.
		super(document, "class-name", "version");
	}

	// ---- relationships

	public List<DesignClassHeader> getAssociations() throws FesaException {
		return getHeaders(RELATIONSHIPS + "association");
	}

	public List<DesignClassHeader> getCompositions() throws FesaException {
		return getHeaders(RELATIONSHIPS + "composition");
	}

	public List<DesignClassHeader> getRelationships() throws FesaException {
		// The wildcard takes associations, compositions and any other element under relationships,
		// in one list.
		return getHeaders(RELATIONSHIPS + "*");
	}

	// ---- interface

	public List<Element> getPropertyElements() throws FesaException {
		return getElements(PROPERTIES);
	}

	public List<Element> getSettingPropertyElements() throws FesaException {
		return getElements(INTERFACE + "setting/*");
	}

	public List<Element> getCommandPropertyElements() throws FesaException {
		return getElements(INTERFACE + "command/*");
	}

	public SortedSet<String> getPropertyNames() throws FesaException {
		// The TreeSet sorts names and merges repeats, so this set cannot show a name used twice,
		// such as the 'S' in both the setting and command sections in ValidatorTest.
		return new TreeSet<String>(getNames(PROPERTIES));
	}

	public Element getPropertyByName(String name) throws FesaException {
		return getByName(getPropertyElements(), name, "Property");
	}

	public boolean isSettingProperty(String name) throws FesaException {
		// Finds the property through getPropertyByName, then tests whether its enclosing section
		// element is named setting.
		return getPropertyByName(name).getParentNode().getNodeName().equals("setting");
	}

	/**
	 * Setting properties, and acquisition properties marked subscribable="true".
	 */
	public SortedSet<String> getSubscribableProperties() throws FesaException {
		// Setting properties always count; acquisitions count only with subscribable='true';
		// command properties never count.
		SortedSet<String> names = new TreeSet<String>(getNames(INTERFACE + "setting/*"));
		names.addAll(getNames(INTERFACE + "acquisition/*[@subscribable='true']"));
		return names;
	}

	public SortedSet<String> getSubsetNames() throws FesaException {
		return new TreeSet<String>(getNames(INTERFACE + "subset-interfaces/subset"));
	}

	public Element getActionByName(String name) throws FesaException {
		// The wildcard accepts every kind of action element under actions, not only server-action.
		return getByName(getElements("/equipment-model/actions/*"), name, "Action");
	}

	public List<Element> getLogicalEventElements() throws FesaException {
		return getElements("/equipment-model/events/logical-event");
	}

	// ---- custom types

	public List<Element> getCustomTypeElements() throws FesaException {
		return getElements(CUSTOM_TYPES + "*");
	}

	public List<String> getCustomTypeNames() throws FesaException {
		return getNames(CUSTOM_TYPES + "*");
	}

	public List<String> getCustomConstantNames() throws FesaException {
		return getNames(CUSTOM_TYPES + "constant");
	}

	public List<String> getEnumNames() throws FesaException {
		return getNames(CUSTOM_TYPES + "enum");
	}

	public List<String> getBitEnumNames() throws FesaException {
		return getNames(CUSTOM_TYPES + "bit-enum");
	}

	public List<String> getStateEnumNames() throws FesaException {
		return getNames(CUSTOM_TYPES + "state-enum");
	}

	public List<String> getStructNames() throws FesaException {
		return getNames(CUSTOM_TYPES + "struct");
	}

	// ---- references to constants (constant-name-ref) and custom types (data-type-name-ref)

	public List<Element> getConstantRefItemElements() throws FesaException {
		// The descendant step finds the attribute at any depth under interface, such as the scalar
		// inside a value-item.
		return getElements("/equipment-model/interface//*[@constant-name-ref]");
	}

	public List<Element> getConstantRefFieldElements() throws FesaException {
		return getElements("/equipment-model/data//*[@constant-name-ref]");
	}

	public List<Element> getConstantRefCustomTypeElements() throws FesaException {
		// This covers struct fields too, as with field b referring to X in RulesTest.
		return getElements("/equipment-model/custom-types//*[@constant-name-ref]");
	}

	public List<Element> getCustomTypeRefItemElements() throws FesaException {
		return getElements("/equipment-model/interface//*[@data-type-name-ref]");
	}

	public List<Element> getCustomTypeRefFieldElements() throws FesaException {
		return getElements("/equipment-model/data//*[@data-type-name-ref]");
	}

	// ---- data

	public List<Element> getFieldElements() throws FesaException {
		// Matches fields exactly two levels below data, such as
		// data/device-data/configuration/field.
		return getElements("/equipment-model/data/*/*/field");
	}

	/**
	 * Every element of the design.
	 */
	public List<Element> getAllNodes() throws FesaException {
		return getElements("//*");
	}
}
