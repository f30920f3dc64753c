/*
 * Flags setting properties of a design class that have value-items with direction IN, but only for
 * designs whose FESA version is not lower than a threshold set through setInvalidAfterFesaVersion.
 * An IN value-item on a property with operational visibility gives an ERROR; with any other
 * visibility it gives a WARNING. fix makes no changes.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SettingsInputOnlyItemsRule implements ValidationRule
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsInputOnlyItemsRule.class);
    /**
     * Threshold version. It must be set through the setter before execute runs, because execute
     * compares each design's version against it.
     */
    private Version invalidAfterFesaVersion;

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        if (!(entity instanceof DesignClass))
        {
            return new ArrayList<>();
        }
        try
        {
            DesignClass design = (DesignClass) entity;
            // Designs for which lowerThan reports true get an empty list, so the rule applies only
            // from the threshold version onward.
            if (design.getFesaVersion().lowerThan(invalidAfterFesaVersion))
            {
                return new ArrayList<>();
            }

            List<FesaDocumentError> errors = new LinkedList<>();
            List<Element> properties = design.getSettingPropertyElements();

            for (Element propertyElement : properties)
            {
                boolean propertyHasInputOnlyItems = false;
                // getElementsByTagName searches all descendants, so value-items at any depth under
                // the property count. The scan stops at the first IN item, since one is enough.
                NodeList valueItems = propertyElement.getElementsByTagName("value-item");
                for (int i = 0; i < valueItems.getLength(); i++)
                {
                    Element valueItem = (Element) valueItems.item(i);
                    String valueItemDirection = valueItem.getAttribute("direction");
                    if (DesignClass.Direction.IN.equalsValue(valueItemDirection))
                    {
                        propertyHasInputOnlyItems = true;
                        break;
                    }
                }

                if (propertyHasInputOnlyItems)
                {
                    // Each branch adds one entry per property, however many IN items the property
                    // has.
                    if (DesignClass.Visibility.OPERATIONAL.equalsValue(propertyElement.getAttribute("visibility")))
                    {
                        String message = "Property \"" + propertyElement.getAttribute("name") + "\"";
                        message += " cannot have operational visibility because it has IN value-items.";
                        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                                XmlUtils.xPathFromNode(propertyElement)));
                    }
                    else
                    {
                        String message = "Property \"" + propertyElement.getAttribute("name") + "\"";
                        message += " has IN value-items (deprecated); it cannot have operational visibility.";
                        errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                                XmlUtils.xPathFromNode(propertyElement)));
                    }
                }
            }

            return errors;
        }
        catch (Exception e)
        {
            // Failures here are logged and rethrown wrapped in a RuntimeException, so the caller
            // receives no error list at all.
            LOGGER.error("Could not execute " + this.getClass().getName(), e.getMessage());
            throw new RuntimeException("Could not execute " + this.getClass().getName(), e);
        }
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        return false;
    }

    public void setInvalidAfterFesaVersion(String invalidAfterFesaVersion)
    {
        this.invalidAfterFesaVersion = Version.createVersionNoCheck(invalidAfterFesaVersion);
    }

}
