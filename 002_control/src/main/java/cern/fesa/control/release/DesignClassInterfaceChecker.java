package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is used to detect differences between design class that is currently released and working
 * version. Differences that are important to us are (properties,  field of the property, value-items, item) changes
 * in configurations..etc
 */
public class DesignClassInterfaceChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesignClassInterfaceChecker.class);

    /**
     * Checks if design class that is in working copy is different from what has been released.
     *
     * @param releasedDocument Document which holds released version of the design class.
     * @param localFesaDocument Document which holds working copy of the same FESA file
     * @param problems list of problems to which the found differences are added.
     *
     * @return true if the property names, the properties or the custom types differ.
     *
     * @throws FesaException
     *             when design class cannot be read.
     */
    public boolean isInterfaceDifferent(FesaDocument releasedDocument, FesaDocument localFesaDocument, List<ReleaseProblem> problems)
            throws FesaException {

        // The checks run in this order and stop at the first one that reports a change. The
        // problems list therefore only holds entries from the checks that ran. Each check reads
        // both documents again on its own.
        if (checkPropertyNameChanges(releasedDocument, localFesaDocument, problems)) {
            return true;
        }

        if (checkPropertyNodeChanges(releasedDocument, localFesaDocument, problems)) {
            return true;
        }

        if (checkCustomTypeChanges(releasedDocument, localFesaDocument, problems)) {
            return true;
        }

        return false;
    }

    /**
     * Checks if some the property name have changed between the design class that has been released
     * and the one in the working copy
     *
     * @param localFesaDocument Document which holds working copy of the same FESA file
     * @param releasedDocument Document which holds released version of the design class.
     *
     * @return true if some property name has been changed(added, removed or renamed)
     *
     * @throws FesaException
     *             when design class cannot be read.
     */
    public boolean checkPropertyNameChanges(FesaDocument releasedDocument, FesaDocument localFesaDocument, List<ReleaseProblem> problems) throws FesaException {
        boolean propertyNameChanges = false;
        try {
            // Only FesaException is caught and logged. A document that reads as something other
            // than a DesignClass fails the cast with ClassCastException, which passes through
            // unlogged.
            DesignClass localClass = (DesignClass) localFesaDocument.read();
            DesignClass releasedClass = (DesignClass) releasedDocument.read();

            SortedSet<String> releasedClassPropertyNames = releasedClass.getPropertyNames();
            SortedSet<String> localClassPropertyNames = localClass.getPropertyNames();

            // Removed names are those present in the released class but not in the working copy.
            // The problem carries null as the local element and the released property as the
            // released one. A rename appears as one removal plus one addition.
            for (String name : releasedClassPropertyNames) {
                if (!localClassPropertyNames.contains(name)) {
                    problems.add(new InterfaceChange(localFesaDocument, "Property : " + name + " removed.", null,
                            releasedClass.getPropertyByName(name)));
                    propertyNameChanges = true;
                }
            }

            // Both loops run to the end, so every added and every removed name is reported, not
            // only the first one found.
            for (String name : localClassPropertyNames) {
                if (!releasedClassPropertyNames.contains(name)) {
                    problems.add(new InterfaceChange(localFesaDocument, "Property : " + name + " added.",
                            localClass.getPropertyByName(name), null));
                    propertyNameChanges = true;
                }
            }

        } catch (FesaException e) {
            LOGGER.error("Couldn't read the design class.", e);
            // The error is logged here and then rethrown with the same message and the original
            // cause, so callers only see a FesaException.
            throw new FesaException(e.getMessage(), e);
        }
        return propertyNameChanges;
    }

    /**
     * Checks if some node of the property have changed between the design class you are working on
     * and the one that has been released
     *
     * @param localFesaDocument Document which holds working copy of the same FESA file
     * @param releasedDocument Document which holds released version of the design class.
     *
     * @return true if the attributes or value-items of a property found in both documents differ
     *
     * @throws FesaException
     *             when design class cannot be read.
     */
    public boolean checkPropertyNodeChanges(FesaDocument releasedDocument, FesaDocument localFesaDocument, List<ReleaseProblem> problems)
            throws FesaException {
        boolean propertyAttributeChanges = false;
        try {
            DesignClass localClass = (DesignClass) localFesaDocument.read();
            DesignClass releasedClass = (DesignClass) releasedDocument.read();

            List<Element> releasedClassProperties = releasedClass.getPropertyElements();
            List<Element> localClassProperties = localClass.getPropertyElements();

            // Local properties are paired with released ones by their "name" attribute. Properties
            // that exist on only one side are not handled here because checkPropertyNameChanges
            // reports them.
            for (Element element : localClassProperties) {

                // Finds the matching property in the released document of the current property in
                // the local file.
                Element releasedClassElement = findElementWithAttribute(releasedClassProperties, "name", element);

                if (releasedClassElement == null) {
                    continue;
                }

                boolean changed = checkPropertyAttributeChanges(localFesaDocument, problems, element, releasedClassElement);

                // Value-items are only compared when the property attributes checked above all
                // match.
                if (!changed) {
                    changed = checkPropertyValueItemsChanges(problems, element, releasedClassElement);
                }
                propertyAttributeChanges = changed || propertyAttributeChanges;
            }

        } catch (FesaException e) {
            LOGGER.error("Couldn't read the design class.", e);
            throw new FesaException(e.getMessage(), e);
        }
        return propertyAttributeChanges;
    }

    /**
     * Checks if the nodes of the property element in the local document have changed between the
     * released document and the local document
     *
     * @param localFesaDocument local FESA document.
     * @param problems list of problems where the problem description has to be added if something is different
     *                 between the released property and the local one.
     * @param localClassElement element of the property in the local document.
     * @param releasedClassElement element of the matching property element in the released document.
     *
     * @return true if any of the checked property attributes are different, otherwise false
     */
    private boolean checkPropertyAttributeChanges(FesaDocument localFesaDocument, List<ReleaseProblem> problems, Element localClassElement, Element releasedClassElement) {
        boolean propertyAttributeChanges = false;
        //Fails if property category in the live and local versions are different
        if (!localClassElement.getNodeName().equals(releasedClassElement.getNodeName())) {
            problems.add(new InterfaceChange(localFesaDocument, "Property name: " + localClassElement.getAttribute("name")
                    + " has category " + localClassElement.getNodeName() + " different from released class property category"
                    + releasedClassElement.getNodeName() + ".", localClassElement, releasedClassElement));

            propertyAttributeChanges = true;
        }
        // Fails if property multiplexed flag in the live and local version are different.
        if (!localClassElement.getAttribute("multiplexed").equals(releasedClassElement.getAttribute("multiplexed"))) {
            problems.add(new InterfaceChange(localFesaDocument, "Property with name: " + localClassElement.getAttribute("name")
                    + " has multiplexed flag different from the released class property flag.", localClassElement, releasedClassElement));
            propertyAttributeChanges = true;
        }

        // Fails if property cycle-bound flag in the live and local version are different.
        if (!localClassElement.getAttribute("cycle-bound").equals(releasedClassElement.getAttribute("cycle-bound"))) {
            problems.add(new InterfaceChange(localFesaDocument, "Property with name: " + localClassElement.getAttribute("name")
                    + " has cycle-bound flag different from the released class property flag.", localClassElement, releasedClassElement));
            propertyAttributeChanges = true;
        }

        // Fails if property subscribable flag in the live and local version are different.
        if (localClassElement.getParentNode().getNodeName().equals("acquisition")) {
            if (!localClassElement.getAttribute("subscribable").equals(releasedClassElement.getAttribute("subscribable"))) {
                problems.add(new InterfaceChange(localFesaDocument, "Property with name: " + localClassElement.getAttribute("name")
                        + " has subcribable attirbute different from the released class subcribable attirbute for the property.", localClassElement, releasedClassElement));
                propertyAttributeChanges = true;
            }
        }
        return propertyAttributeChanges;
    }

    /**
     * Checks if some of the property value-items in the local document are different from value-items elements
     * in the same property from the released version.
     *
     * @param problems list of problems to which the changed value-items are added.
     * @param element property element in the local document.
     * @param releasedClassElement matching property element in the released document.
     * @return true if some value-item has been added, removed, renamed or has changed type, otherwise false.
     */
    public boolean checkPropertyValueItemsChanges(List<ReleaseProblem> problems, Element element, Element releasedClassElement) {
        boolean propertyValueItemsChanges = false;
        List<Element> localValueItems = XmlUtils.getChildElements(element, "value-item");
        List<Element> releasedValueItems = XmlUtils.getChildElements(releasedClassElement, "value-item");

        // Value-items are compared in both directions. This first pass reports local items with no
        // released match (added or renamed), and the next pass reports released items with no
        // local match (removed or renamed). For example, released {a, b} and local {a, c} gives
        // one problem for "c" and one for "b", so a rename always yields two problems.
        if (checkValueItemsNameChanged(localValueItems, releasedValueItems, element.getAttribute("name"), problems)) {
            propertyValueItemsChanges = true;
        }

        if (checkValueItemsNameChanged(releasedValueItems, localValueItems, element.getAttribute("name"), problems)) {
            propertyValueItemsChanges = true;
        }

        // Types are compared only for value-items whose name exists in both versions. Items that
        // are unmatched by name were already reported above.
        if (checkValueItemsTypeChanged(localValueItems, releasedValueItems, element.getAttribute("name"), problems)) {
            propertyValueItemsChanges = true;
        }
        return propertyValueItemsChanges;
    }

    /**
     * Checks if some of the value-items in the property have changed type. As a type of value-item is
     * considered the type element of the value-item. If the type element differs it fails
     * but we do not check its attributes further.
     *
     * @param localValueItems value-items of the property in the document that has been modified.
     * @param releasedValueItems value-items of the property in the document that has been released.
     * @param propertyName property name where the value-item belongs.
     * @param problems list of problems to which we add value-item that has changed.
     *
     * @return false if all value-items have the same type, otherwise true.
     */
    private boolean checkValueItemsTypeChanged(List<Element> localValueItems, List<Element> releasedValueItems,
            String propertyName, List<ReleaseProblem> problems) {

        boolean valueItemsTypeChanges = false;
        for (Element item : localValueItems) {
            Element releasedValueItem = findElementWithAttribute(releasedValueItems, "name", item);

            if (releasedValueItem == null) {
                continue;
            }

            Element localValueItemType = findTypeOfValueItem(item);
            Element releasedValueItemType = findTypeOfValueItem(releasedValueItem);

            if (!localValueItemType.getNodeName().equals(releasedValueItemType.getNodeName())) {
                // The problem refers to the enclosing property elements, local first and released
                // second, rather than to the value-items themselves, and it carries no document.
                problems.add(new InterfaceChange(null, "Value-tem with name: " + item.getAttribute("name") + " in property"
                        + propertyName + " has type changed from " + releasedValueItemType.getNodeName() + " to "
                        + localValueItemType.getNodeName(), (Element) item.getParentNode(), (Element) releasedValueItem.getParentNode()));
                valueItemsTypeChanges = true;
                // The attribute comparison is skipped when the type element itself differs, so
                // each such value-item gives exactly one type problem.
                continue;
            }
            valueItemsTypeChanges = checkValueItemTypeAttributeChanged(localValueItemType, releasedValueItemType, problems, propertyName, item)
                    || valueItemsTypeChanges;
        }
        return valueItemsTypeChanges;
    }

    /**
     * Checks if attribute "type" or types dimensions of a value-items have changed.
     *
     * @param localValueItemType type of the value-item in the document that is being modified.
     * @param releasedValueItemType a type of the value-item in the released document.
     * @param problems list of problems to which we add the value-items attribute that has changed.
     * @param propertyName a property name where we have found the value-item which changed.
     * @param valueItem a value-item element which has different attribute(s) type or dimension(s).
     *
     * @return false if both value-items in both local and released document are the same(for attributes),
     *             otherwise true.
     */
    private boolean checkValueItemTypeAttributeChanged(Element localValueItemType, Element releasedValueItemType, List<ReleaseProblem> problems,
            String propertyName, Element valueItem) {
        boolean valueItemTypeAttributeChanges = false;

        if (!localValueItemType.getAttribute("type").equals(releasedValueItemType.getAttribute("type"))) {
            problems.add(new PropertyValueItemChange("Value-item-type of property " + propertyName + " value-item "
                    + valueItem.getAttribute("name") + " has been changed.", valueItem, null));
            valueItemTypeAttributeChanges = true;
        }

        // Whether dimensions are checked depends only on the local "type" attribute. Each local
        // child must have a deep-equal released counterpart (isEqualNode compares name,
        // attributes, value and children). For example, a dimension whose value changes from 12 to
        // 10 produces one problem.
        if (!localValueItemType.getAttribute("type").equals("scalar")) { // scalar have no dimensions, so check is not needed
            List<Node> localValueItemTypeDimensions = XmlUtils.getChildNodes(localValueItemType);
            List<Node> releasedValueItemTypeDimensions = XmlUtils.getChildNodes(releasedValueItemType);

            for (Node n : localValueItemTypeDimensions) {
                if (!releasedValueItemTypeDimensions.stream().anyMatch(x -> x.isEqualNode(n))) {
                    problems.add(new PropertyValueItemChange(propertyName + " value-item " + valueItem.getAttribute("name")
                            + " dimension(s) have been changed", valueItem, null));
                    valueItemTypeAttributeChanges = true;
                }
            }
        }
        return valueItemTypeAttributeChanges;
    }

    /**
     * Find what is the type of the value-item, so for example scalar, array, etc
     *
     * @param valueItem value-item element whose type element is looked up.
     * @return the first child element matching one of the field types, or null if none is found.
     */
    private Element findTypeOfValueItem(Element valueItem) {
        List<Element> valueItemType = new ArrayList<Element>();

        // Field types are tried in their declaration order, and the first type that has any child
        // element of the value-item wins. That order decides the result if a value-item holds
        // children of more than one type.
        for (DesignClass.FieldType fieldType : DesignClass.FieldType.values()) {
            valueItemType.addAll(XmlUtils.getChildElements(valueItem, DesignClass.FieldType.getFieldType(fieldType)));
            if (!valueItemType.isEmpty()) {
                // The list holds only children of the single field type just tried, so any element
                // returned is of that type.
                return valueItemType.stream().findAny().get();
            }
        }
        return null;
    }

    /**
     * Tries to find in elements list the one that has the given attribute value, findElementWithAttribute(elements, "symbol", element) will
     * return element from the list where element in list has equal attribute "symbol" with element that has been passed in the
     * method.
     *
     * @param elements elements to search in.
     * @param attribute name of the attribute to compare.
     * @param givenElement element whose attribute value is looked for.
     * @return the first matching element, or null if none matches.
     */
    private Element findElementWithAttribute(List<Element> elements, String attribute, Element givenElement) {
        // DOM getAttribute returns an empty string for a missing attribute, so an element without
        // the attribute matches the first list element that also lacks it.
        String givenElementAttribute = givenElement.getAttribute(attribute);

        Optional<Element> matchedValueItem = elements.stream().filter(x -> x.getAttribute(attribute).equals(givenElementAttribute))
                .findFirst();
        // With duplicate attribute values, the first element in list order always wins and later
        // duplicates are never returned.
        return matchedValueItem.isPresent() ? matchedValueItem.get() : null;
    }

    /**
     * Check if the value-items name has changed, that is search each changedValueItem element by name in the actualValueItems.
     * Let's say we renamed value-item "test" to "test1", now from here we can't really tell if we renamed test to test1 or
     * added one named test1 and removed one named test. But from here we can tell that value-item name has changed.
     *
     * @param changedValueItems changed how the value-items look in the modified version of the document.
     * @param actualValueItems original value-items in the released version.
     * @param propertyName property name where value-item has been changed. We provide it just for the error message
     * @param problems list of problems to which we add a value-item that has changed.
     *
     * @return true is some value-items have been renamed, removed or added, otherwise false.
     *
     */
    private boolean checkValueItemsNameChanged(List<Element> changedValueItems, List<Element> actualValueItems,
            String propertyName, List<ReleaseProblem> problems) {
        boolean valueItemsNameChanged = false;
        for (Element item : changedValueItems) {
            Element matchedValueItem = findElementWithAttribute(actualValueItems, "name", item);
            // The matched element is always null when a problem is added, so the second element of
            // the problem is always null.
            if (matchedValueItem == null) {
                problems.add(new PropertyValueItemChange("Value-item with name: " + item.getAttribute("name") + "in property "
                        + propertyName + " has been changed (added, removed or renamed).", item, matchedValueItem));
                valueItemsNameChanged = true;
            }
        }
        return valueItemsNameChanged;
    }

    /**
     * Checks if there are custom types/enumerations in released file that have changed in local working file version.
     *
     * @param releasedDocument Document which holds released version of the design class.
     * @param localFesaDocument Document which holds working copy of the same FESA file
     * @param problems list of problems. If some node in the modified file has been changed we add it to the list.
     *
     * @return true if some custom-type has been removed/added/changed in the fesa file.
     * @throws FesaException when design class cannot be read.
     */
    public boolean checkCustomTypeChanges(FesaDocument releasedDocument, FesaDocument localFesaDocument, List<ReleaseProblem> problems) throws FesaException {
        boolean customTypeChanges = false;
        try {
            DesignClass releasedFesaEntity = (DesignClass) releasedDocument.read();
            DesignClass localFesaEntity = (DesignClass) localFesaDocument.read();

            List<Element> releasedCustomConstants = releasedFesaEntity.getCustomTypeElements();
            List<Element> localCustomConstants = localFesaEntity.getCustomTypeElements();

            for (Element element : releasedCustomConstants) {

                //Try to find the released custom-type in the local document
                Optional<Element> matchedElement = localCustomConstants.stream().filter(x -> x.getAttribute("name").equals(element.getAttribute("name"))).findFirst();

                if (!matchedElement.isPresent()) {
                    problems.add(new CustomTypeChange(localFesaDocument, "Custom-type with name: " + element.getAttribute("name") + " has been removed."
                            , null, element));  //null is because the given custom-type does not exist in local document
                    customTypeChanges = true;
                }
            }

            for (Element element : localCustomConstants) {

                Optional<Element> matchedElement = releasedCustomConstants.stream().filter(x -> x.getAttribute("name").equals(element.getAttribute("name"))).findFirst();
                if (!matchedElement.isPresent()) {
                    problems.add(new CustomTypeChange(localFesaDocument, "Custom-type with name: " + element.getAttribute("name") + " has been added."
                            , element, null));  //null is because the given custom-type does not exist in released document
                    customTypeChanges = true;
                    continue;
                }
                // compareConstantElements is called before the || so that every custom-type
                // present in both documents is compared and reported, even after an earlier type
                // has already set customTypeChanges.
                customTypeChanges = compareConstantElements(matchedElement.get(), element, problems) || customTypeChanges;
            }

        } catch (FesaException e) {
            LOGGER.error("Couldn't read the design class.", e);
            throw new FesaException(e.getMessage(), e);
        }
        return customTypeChanges;
    }


    /**
     * This function compares two same name constants with each other and in case their attributes or there is any different child node report that in the issue list.
     * The function recursively calls itself to dive every sub child node and check if anything major is changes
     *
     * @param matchedElement constant element found in released document
     * @param element constant element found in working copy document
     * @param problems a list that keeps and handles all the collected release issues
     *
     * @return true if an attribute of the two elements or of their children has changed
     */
    private boolean compareConstantElements(Element matchedElement, Element element, List<ReleaseProblem> problems) {
        boolean constantElementChanges = false;

        // isSameNode is true only for the very same DOM node, which can only happen when both
        // elements come from one document.
        if(matchedElement.isSameNode(element)) {    //If two nodes are the same then no need to dive into them any further so just return since it has been already checked.
            return constantElementChanges;
        }

        // The attributes of the two elements themselves are compared first, then their children
        // one by one.
        constantElementChanges = compareCustomTypeElementAttributes(matchedElement, element, problems);

        List<Node> localChildElements = XmlUtils.getChildNodes(element);
        List<Node> releasedElementChildNodes = XmlUtils.getChildNodes(matchedElement);

        String constantType = element.getNodeName();
        for (Node n : localChildElements) {
            // Per DOM, only Element nodes can report attributes, so text, comment and whitespace
            // nodes are skipped here. This also makes the Element casts further down hold.
            if (!n.hasAttributes() ) {
                continue;
            }

            // The switch uses the local parent's tag name. For "enum" and "state-enum", children
            // are matched by their "symbol" attribute rather than "name", and only the attributes
            // of a matched child are compared, with no recursion. A local enum child with no
            // released match is passed over here.
            switch (constantType) {
                case "enum": {    //Special check on the custom-type enum to check if the enum has been added or changed somehow.
                    Node enumAttribute = n.getAttributes().getNamedItem("symbol");

                    Optional<Node> matchedEnumAttributeElement = releasedElementChildNodes
                            .stream()
                            .filter(x->
                                    x.hasAttributes()
                                    && x.getNodeName().equals("item")
                                    && x.getAttributes().getNamedItem("symbol").getNodeValue().equals(enumAttribute.getNodeValue()))
                            .findFirst();
                         //If we have found matched node then we can do futher in depth check on them for the attribute/child changes.
                         if(matchedEnumAttributeElement.isPresent()) {
                             constantElementChanges = compareCustomTypeElementAttributes((Element)matchedEnumAttributeElement.get(), (Element) n, problems) || constantElementChanges;
                         }
                break;
                }
                case "state-enum": {    //Special check on the custom-type state-enum to check if the enum has been added or changed somehow.
                    Node enumAttribute = n.getAttributes().getNamedItem("symbol");

                    Optional<Node> matchedEnumAttributeElement = releasedElementChildNodes
                            .stream()
                            .filter(x-> x.hasAttributes()
                                    && x.getNodeName().equals(n.getNodeName())
                                    && x.getAttributes().getNamedItem("symbol").getNodeValue().equals(enumAttribute.getNodeValue()))
                            .findFirst();

                    //If we have found matched node then we can do futher in depth check on them for the attribute/child changes.
                    if(matchedEnumAttributeElement.isPresent()) {
                        constantElementChanges = compareCustomTypeElementAttributes((Element)matchedEnumAttributeElement.get(), (Element) n, problems) || constantElementChanges;
                    }
                    break;
                }
                // Any other tag pairs children by "name" and recurses. Each child then runs
                // through this switch again with its own tag name. For example, a nested "enum"
                // child is handled by the enum case one level down.
                default: {
                    // Find the released child with the same name and compare it recursively.
                    String childName = ((Element) n).getAttribute("name");
                    Optional<Node> matchedCustomTypeInReleased = releasedElementChildNodes
                            .stream()
                            .filter(x -> x instanceof Element && ((Element) x).getAttribute("name").equals(childName))
                            .findFirst();
                    if (matchedCustomTypeInReleased.isPresent()) {
                        constantElementChanges = compareConstantElements((Element) matchedCustomTypeInReleased.get(), (Element) n, problems) || constantElementChanges;
                    }
                }
            }
        }

        return constantElementChanges;
    }

    /**
     * This function compares customTypeElement attributes and in case any of its attribute is different then we report that in problems list.
     *
     * @param matchedElement element found in the released document.
     * @param element element found in the working copy document.
     * @param problems list of problems to which the changed attributes are added.
     *
     * @return true if some attribute has changed, otherwise false
     */
    private boolean compareCustomTypeElementAttributes(Element matchedElement, Element element, List<ReleaseProblem> problems) {
        boolean attributesChange = false;
        // Only attributes present on the local element are iterated. An attribute that exists only
        // in the released element is not reported.
        NamedNodeMap attributes = element.getAttributes();
        NamedNodeMap matchedAttributes = matchedElement.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String attributeName = attributes.item(i).getNodeName();
            if (matchedAttributes.getLength() > 1 && !attributes.item(i).getNodeValue().equals(matchedElement.getAttribute(attributeName))) {
                // This problem has no document attached and refers to the local element first and
                // the released one second.
                problems.add(new CustomTypeChange(null, "Attribute of \"" + element.getNodeName() + "\" " + attributeName +  " has been changed in " + element.getAttribute("name")
                        , element, matchedElement));
                attributesChange = true;
            }
        }
        return attributesChange;
    }


}
