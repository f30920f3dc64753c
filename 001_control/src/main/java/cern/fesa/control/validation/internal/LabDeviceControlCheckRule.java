/*
 * Checks that a design class declares the custom type DEVICE_CONTROL and that its items carry the
 * symbols REMOTE and LOCAL exactly once between them. The severity is chosen once per run from the
 * current release environment. The custom types are then scanned: their names are collected for
 * the existence check at the end, and each DEVICE_CONTROL's child items are inspected. Entities
 * that are not design classes get an empty list, and an exception is logged with the issues found
 * so far returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FESA Control Room Class rule for the design class. The operational classes must have: CUSTOM_TYPE DEVICE_CONTROL
 * <p/>
 * Example: <code>
 <CUSTOM_TYPE name="DEVICE_CONTROL">
 <ITEM constant="0" name="Local" symbol="LOCAL"/>
 <ITEM constant="1" name="Remote" symbol="REMOTE"/>
 </CUSTOM_TYPE>
 </code>
 * <p/>
 * If the project is in production state, this is an error, otherwise a warning.
 */
public class LabDeviceControlCheckRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceControlCheckRule.class);

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> issues = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {
                final DesignClass design = (DesignClass) entity;
                final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
                final String state = releaseManager.getCurrentReleaseEnvironment().getName();

                // Environment names "Production" or "inUse", compared case-sensitively, or the
                // LabParameters flag turn every issue of this run into an ERROR; anything else
                // stays a WARNING.
                FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;
                if (state.equals("Production") || state.equals("inUse")
                        || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
                    level = FesaDocumentError.ErrorLevel.ERROR;
                }

                // Filled with every custom type's name during the loop so the missing-type check
                // after it can run; a design with no custom types at all gets only that message.
                final List<String> customTypeElementNames = new ArrayList<String>();
                final List<Element> customTypeElements = design.getCustomTypeElements();
                for (final Element customTypeElement : customTypeElements) {

                    final String customTypeElementName = customTypeElement.getAttribute("name");
                    customTypeElementNames.add(customTypeElementName);

                    // Each DEVICE_CONTROL found is checked on its own, so two such types can each
                    // add an item error.
                    if (customTypeElementName.equals("DEVICE_CONTROL")) {
                        final List<String> allowedSymbolNames = new ArrayList<String>();
                        allowedSymbolNames.add("REMOTE");
                        allowedSymbolNames.add("LOCAL");

                        // A DEVICE_CONTROL with no child nodes keeps a count of 0 and gets the item
                        // error.
                        int nofAllowedSymbolNames = 0;
                        final List<String> symbolNames = new ArrayList<String>();
                        if (customTypeElement.hasChildNodes()) {
                            final NodeList nodes = customTypeElement.getChildNodes();

                            for (int i = 0; i < nodes.getLength(); i++) {
                                final Node node = nodes.item(i);
                                // Only element children count; whitespace text and comments
                                // between the items are skipped, as are elements without any
                                // attribute.
                                if (node instanceof Element) {
                                    if (node.hasAttributes()) {
                                        // A missing symbol reads as the empty string; it is
                                        // recorded but never counted, so an extra item without a
                                        // symbol does not by itself fail the check.
                                        final String attrName = ((Element) node).getAttribute("symbol");
                                        if (allowedSymbolNames.contains(attrName)) {
                                            nofAllowedSymbolNames++;
                                        }
                                        symbolNames.add(attrName);
                                    }
                                }
                            }
                        }

                        // The count must be exactly 2, with both symbols among the items. For
                        // example, REMOTE, LOCAL, REMOTE gives 3 and REMOTE, REMOTE lacks LOCAL; both
                        // are reported.
                        if (nofAllowedSymbolNames != 2 || !symbolNames.containsAll(allowedSymbolNames)) {
                            final String message = "Operational class designs: the DEVICE_CONTROL must contain "
                                    + "the symbols " + "REMOTE, LOCAL once.";
                            issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
                                    .xPathFromNode(customTypeElement)));
                        }
                    }
                }

                // This issue has no location, since there is no element to point at.
                if (!customTypeElementNames.contains("DEVICE_CONTROL")) {
                    final String message = "Operational class designs: the custom type DEVICE_CONTROL must "
                            + "exist in the design.";
                    issues.add(new FesaDocumentError(level, message, -1, -1, null));
                }

            }
        } catch (final Exception e) {
            LOGGER.error("Could not apply GSI device control item validation rule: " + e.getMessage());
        }
        return issues;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // No possible fix
        return false;
    }
}
