/*
 * Warns when the rows of a two-dimensional array literal such as {{...},{...}} have different
 * numbers of comma-separated entries. execute selects default elements from a design document, or
 * value elements from an instantiation document, by XPath and passes each one to checkNode.
 * checkNode decides from the parent's first element child whether the node is a 2D array and
 * strips the outer braces. checkParentesis then splits the text into rows stored in the two
 * instance lists, and checkNode counts the entries per row. Because those lists are shared fields,
 * they are cleared before each node and after the whole run.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Checks if all design default and instance value elements that are 2D arrays contain inner elements
 * of equal size. Design and instance files will be checked.
 * Elements with different numbers of entries crash at runtime.
 * 
 */

public class LabCheck2DArrayContentRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(LabCheck2DArrayContentRule.class);

    /**
     * Completed rows of the current node, filled by checkParentesis and read by checkNode.
     */
    List<String> elementsIn2DArrays = new ArrayList<String>();
    /**
     * Rows closed since the last curly brace closed; they move into elementsIn2DArrays when a '}'
     * ends a fragment.
     */
    List<String> subElementsIn2DArrays = new ArrayList<String>();

    /**
     * Scans the text with a stack of open brackets and a running fragment, recording the fragment
     * and starting a new one whenever a bracket closes correctly. For "{1,2},{3,4,5}" the
     * fragments "{1,2}" and ",{3,4,5}" end up in elementsIn2DArrays. It returns false on a stray
     * or mismatched closing bracket and true when all brackets balance; empty text returns true
     * and records nothing.
     */
    private boolean checkParentesis(String str) {
        if (str.isEmpty()) {
            return true;
        }
        Stack<Character> stack = new Stack<Character>();
        String currentElement = "";
        for (int i = 0; i < str.length(); i++) {
            char current = str.charAt(i);
            // The fragment keeps the separating comma that comes before an opening brace;
            // checkNode strips that comma later.
            currentElement = currentElement + current;
            if (current == '{' || current == '(' || current == '[') {
                stack.push(current);
            }
            if (current == '}' || current == ')' || current == ']') {
                if (stack.isEmpty()) {
                    return false;
                }
                char last = stack.peek();
                if (current == '}' && last == '{' || current == ')' && last == '('
                        || current == ']' && last == '[') {
                    stack.pop();
                    // A lone "}" arises when two curly braces close in a row, as in nested rows,
                    // and is not recorded as a row of its own.
                    if (!currentElement.equals("}")) {
                        subElementsIn2DArrays.add(currentElement);
                        LOGGER.trace("Added for 2D-array analysis: " + currentElement);
                    }
                    // Fragments closed by ')' or ']' stay in the pending list until a later '}'
                    // closes, then move over together.
                    if (currentElement.endsWith("}") && subElementsIn2DArrays.size() > 0) {
                        elementsIn2DArrays.addAll(subElementsIn2DArrays);
                        subElementsIn2DArrays.clear();
                    }
                    currentElement = "";
                } else {
                    return false;
                }
            }
        }
        return stack.isEmpty();
    }

    private List<FesaDocumentError> checkNode(FesaEntity fesaEntity, Element node) {
        List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
        // each node is compared only with its own inner elements
        elementsIn2DArrays.clear();
        subElementsIn2DArrays.clear();
        // The value kind is read from the parent's first child, or from the sibling after it when
        // that child is leading whitespace text.
        Node parentNode = node.getParentNode();
        // For example, in <field><array2D/>...<default>, the first child is whitespace text, so
        // its next sibling, array2D, is the one tested.
        Node kindOfDefault1 = parentNode.getFirstChild();
        Node kindOfDefault2 = kindOfDefault1;
        if (kindOfDefault1 instanceof Text) {
            kindOfDefault2 = kindOfDefault1.getNextSibling();
        }
        if (fesaEntity instanceof DesignClass) {
            // Design defaults are checked only when the field's first element is array2D; scalar
            // and 1D fields are skipped.
            if ("array2D".equals(kindOfDefault2.getNodeName())) {
                String inner2DArrayContent = node.getTextContent();
                // Only text framed by "{{" and "}}" is checked. The outer pair is removed, so
                // "{{1,2},{3,4,5}}" becomes "{1,2},{3,4,5}".
                if (inner2DArrayContent.startsWith("{{") && inner2DArrayContent.endsWith("}}")) {
                    inner2DArrayContent = inner2DArrayContent.substring(1,
                            inner2DArrayContent.length() - 1);
                    if (inner2DArrayContent != null) {
                        checkParentesis(inner2DArrayContent);
                        if (elementsIn2DArrays.size() > 0) {
                            Set<Integer> sizes = new TreeSet<Integer>();
                            for (String element : elementsIn2DArrays) {
                                // elements split
                                String tmpString = element;
                                if (tmpString.startsWith(",")) {
                                    tmpString = tmpString.substring(1, tmpString.length());
                                }
                                String[] currentElements = tmpString.split(",");
                                // Each row is counted by splitting on commas after dropping a
                                // leading comma. For example, "{1,2}" gives 2 and "{3,4,5}" gives
                                // 3, so the set holds {2,3} and a warning follows. "{{}}" yields
                                // the single row "{}" of size 1 and passes.
                                sizes.add(currentElements.length);
                            }
                            if (sizes.size() == 1) {
                                // elements have the same length
                                LOGGER.trace("All 2D array elements have equal length");
                            } else {
                                // Both the message and the error's XPath point to the element
                                // being checked.
                                String message =
                                        "2D array elements have different sizes in "
                                                + XmlUtils.xPathFromNode(node)
                                                + ". This will crash at runtime.";
                                issues.add(new FesaDocumentError(ErrorLevel.WARNING, message, -1,
                                        -1, XmlUtils.xPathFromNode(node)));
                                LOGGER.error(message);
                            }
                        }
                    }
                }
            }
        }
        if (fesaEntity instanceof InstantiationClass) {
            // In an instantiation document, the parent's first element must itself be a value
            // element; the same row comparison then runs as for a design default.
            if ("value".equals(kindOfDefault2.getNodeName())) {
                String inner2DArrayContent = node.getTextContent();
                if (inner2DArrayContent.startsWith("{{") && inner2DArrayContent.endsWith("}}")) {
                    inner2DArrayContent = inner2DArrayContent.substring(1,
                            inner2DArrayContent.length() - 1);
                    if (inner2DArrayContent != null) {
                        checkParentesis(inner2DArrayContent);
                        if (elementsIn2DArrays.size() > 0) {
                            Set<Integer> sizes = new TreeSet<Integer>();
                            for (String element : elementsIn2DArrays) {
                                // elements split
                                String tmpString = element;
                                if (tmpString.startsWith(",")) {
                                    tmpString = tmpString.substring(1, tmpString.length());
                                }
                                String[] currentElements = tmpString.split(",");
                                sizes.add(currentElements.length);
                            }
                            if (sizes.size() == 1) {
                                // elements have the same length
                                LOGGER.trace("All 2D array elements have equal length");
                            } else {
                                String message =
                                        "2D array elements have different sizes in "
                                                + XmlUtils.xPathFromNode(node)
                                                + ". This will crash at runtime.";
                                issues.add(new FesaDocumentError(ErrorLevel.WARNING, message, -1,
                                        -1, XmlUtils.xPathFromNode(node)));
                                LOGGER.error(message);
                            }
                        }
                    }
                }
            }
        }
        return issues;
    }

    @Override
    public List<FesaDocumentError> execute(final File file, final FesaEntity fesaEntity) {

        List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();

        try {
            if (fesaEntity instanceof DesignClass) {
                DesignClass designDocument = (DesignClass) fesaEntity;
                String xPathQuery =
                        "/equipment-model/data/device-data/*/*/default";
                // The wildcards match any field type and field name under device-data, so every
                // default at that depth is checked.
                List<Element> nodes = designDocument.getElements(xPathQuery);
                for (Element node : nodes) {
                    if (node != null) {
                        issues.addAll(checkNode(fesaEntity, node));
                    }
                }
            }
            if (fesaEntity instanceof InstantiationClass) {
                InstantiationClass instanceDocument = (InstantiationClass) fesaEntity;
                String xPathQuery =
                        "/instantiation-unit/classes/*/device-instance/*/*/value";
                List<Element> nodes = instanceDocument.getElements(xPathQuery);
                for (Element node : nodes) {
                    if (node != null) {
                        issues.addAll(checkNode(fesaEntity, node));
                    }
                }
            }
            // Leaves the shared lists empty after a run, so the next execute call starts clean.
            elementsIn2DArrays.clear();
            subElementsIn2DArrays.clear();
        } catch (Exception ex) {
            // A failure while checking a node is logged and ends the scan; warnings added for
            // earlier nodes are still returned.
            LOGGER.error("Could not apply GSI 2D array element numbers validation rule: "
                    + ex.getMessage());
        }
        return issues;
    }

    @Override
    public boolean fix(final File file, final FesaEntity fesaEntity) {
        // The rule only reports; it never edits the array text.
        return false;
    }
}
