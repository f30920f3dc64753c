/*
 * Reports each child element of an event-configuration in an instantiation document that has no
 * element children. execute walks each class element, finds all event-configuration descendants
 * and checks their direct element children, where text or comments alone count as empty. Errors go
 * into a static list that execute replaces on each call, so all instances share it.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmptyEventConfigurationRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmptyEventConfigurationRule.class);
    private static List<FesaDocumentError> errors;

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        errors = new ArrayList<>();
        if (entity instanceof InstantiationClass) {
            InstantiationClass instance = (InstantiationClass)entity;
            try {
                for (Element classElement : instance.getClassElements()) {
                    validateClass(classElement);    
                }
            }
            catch (Exception e) {
                // Failures are logged and not rethrown, so errors found before the failure are
                // still returned.
                LOGGER.error("Could not execute empty event configuration rule: " + e.getMessage());
                e.printStackTrace();
            }              
        }
        return errors;
    }
    
    private void validateClass(Element classElement) {
        NodeList nodeList = classElement.getElementsByTagName("event-configuration");
        for (int i = 0; i < nodeList.getLength(); i++) {
            validateEventConfigurationElement((Element) nodeList.item(i));
        }
    }

    private void validateEventConfigurationElement(Element eventConfigurationElement) {
        String eventConfigurationName = eventConfigurationElement.getAttribute("name");
        
        NodeList children = eventConfigurationElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                validateNotEmpty((Element)n, eventConfigurationName);
            } 
        }
    }

    private void validateNotEmpty(Element element, String eventConfigurationName) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // One element child is enough to count as filled; attributes and text are not
            // considered.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return;
            } 
        }
        buildError(element, eventConfigurationName);
    }
    
    private void buildError(Element element, String name) {
        // The message names the enclosing event-configuration, while the XPath points at the empty
        // child.
        String message = String.format("Event configuration element %s can't be empty.", name);
        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element)));
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }
}
