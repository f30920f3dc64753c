/*
 * Checks the logical events of a design class that carry a subscribed-property-ref attribute: each
 * such event must be of type on-subscription and must name one of the property names that
 * ClassViewsFinder returns for the class. execute gathers those names once from the project's
 * parent directory, then runs checkSubscribedPropertyRefValidity on every logical event and merges
 * the errors. fix makes no changes and reports false.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class OnSubscribablePropertyRule implements ValidationRule
{
    private static final Logger LOGGER = LoggerFactory.getLogger(OnSubscribablePropertyRule.class);

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        // Entities other than DesignClass fall through to the final return with this list still
        // empty.
        List<FesaDocumentError> errors = new LinkedList<>();
        try
        {
            if (entity instanceof DesignClass)
            {
                DesignClass design = (DesignClass) entity;
                // Looked up once per execute call and shared by every event check; the lookup uses
                // the directory containing projectPath, not projectPath itself.
                SortedSet<String> associatedClassProps = ClassViewsFinder.getAssociatedClassProps(design,
                        projectPath.getParentFile());
                List<Element> logicalEvents = design.getLogicalEventElements();
                for (Element logicalEvent : logicalEvents)
                {
                    errors.addAll(checkSubscribedPropertyRefValidity(logicalEvent, associatedClassProps));
                }
                return errors;
            }
        }
        catch (Exception e)
        {
            // Any exception, whether from the lookup or from an event check, is logged and
            // swallowed, and errors gathered before the failure are still returned.
            LOGGER.error("Could not execute rule", e);
        }
        return errors;
    }

    /**
     * Events without the attribute yield no errors. With it, the two checks are independent, so
     * one event can yield both errors; an event with no type attribute reads as an empty string
     * and so fails the type check.
     */
    public List<FesaDocumentError> checkSubscribedPropertyRefValidity(Element logicalEvent,
            SortedSet<String> associatedClassProps)
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        if (logicalEvent.hasAttribute("subscribed-property-ref"))
        {
            if (!logicalEvent.getAttribute("type").equals("on-subscription"))
            {
                errors.add(buildErrorNotAnOnSubscriptionEvent(logicalEvent));
            }

            // Check if the value is correct
            if (!associatedClassProps.parallelStream()
                    .anyMatch(logicalEvent.getAttribute("subscribed-property-ref")::equals))
            {
                errors.add(buildErrorInvalidProp(logicalEvent));
            }
        }

        return errors;
    }

    private FesaDocumentError buildErrorNotAnOnSubscriptionEvent(Element event)
    {
        String message = "The attribute subscribed-property-ref is only applicable in 'on-subscription' type events";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(event));
    }

    private FesaDocumentError buildErrorInvalidProp(Element event)
    {
        StringBuilder  messageBuilder = new StringBuilder("The property ");
        String message = messageBuilder.append(event.getAttribute("subscribed-property-ref"))
                .append(" does not exist or is not subscribable")
                .toString();
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(event));
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        return false;
    }

}
