/*
 * Validates priority settings in two kinds of entity. For a deployment unit it sorts concurrency
 * layers by their prio attribute and checks that the prio-order shared by each layer's included
 * scheduling units does not rise as prio rises. It then does a similar check for client
 * notifications, grouped by the class prefix of their names. For an instantiation class it checks,
 * per class and in document order, that client notification thread prio values never increase.
 * Violations become ERROR-level FesaDocumentError entries located by XPath, and fix makes no
 * changes.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class PrioRule implements ValidationRule
{
    /**
     * Orders elements by ascending integer prio. An element without prio sorts as if it had 10,
     * and a non-numeric prio throws NumberFormatException, which ends the whole rule through the
     * catch in execute.
     */
    public class PrioElementComparator implements Comparator<Element>
    {
        @Override
        public int compare(Element cl1, Element cl2)
        {
            Integer prio1 = getPrio(cl1);
            Integer prio2 = getPrio(cl2);
            return prio1.compareTo(prio2);
        }

        private Integer getPrio(Element elem)
        {
            String prio = elem.getAttribute("prio");
            if (prio.isEmpty())
            {
                prio = "10";
            }
            return Integer.parseInt(prio);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationRule.class);

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity)
    {
        List<FesaDocumentError> errors = new LinkedList<>();
        try
        {
            if (entity instanceof DeployUnit)
            {
                PrioElementComparator prioComparator = new PrioElementComparator();
                DeployUnit deploy = (DeployUnit) entity;
                List<Element> concurrencyLayers = deploy.getConcurrencyLayerElements();
                // After sorting, each later layer has equal or higher prio, so the loop expects
                // prio-order to stay equal or fall. For example, prio 5 with order 3 followed by
                // prio 8 with order 2 passes, while order 4 after order 3 is flagged.
                Collections.sort(concurrencyLayers, prioComparator);
                // These start values let the first checked layer pass the order comparison, since
                // no prio-order exceeds Integer.MAX_VALUE.
                int previousPrioOrder = Integer.MAX_VALUE;
                int previousPrio = 0;
                for (Element cl : concurrencyLayers)
                {
                    String clName = cl.getAttribute("name");
                    int prioOrder = getConcurrencyLayerPrioOrder(deploy, cl);
                    // Layers whose scheduling units carry no prio-order (result 0) match neither
                    // branch and do not update the previous values, so the ordering check ignores
                    // them.
                    if (prioOrder < 0)
                    {
                        errors.add(
                                new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                        new StringBuilder("Concurrency layer '").append(clName).append(
                                                "' contains scheduling units with different prio-order")
                                                .toString(),
                                        -1, -1, XmlUtils.xPathFromNode(cl)));
                    }
                    else if (prioOrder > 0)
                    {
                        if (!cl.hasAttribute("prio"))
                        {
                            errors.add(new FesaDocumentError(
                                    FesaDocumentError.ErrorLevel.ERROR, new StringBuilder("Concurrency layer '")
                                            .append(clName).append(
                                                    "' needs a prio attribute because it contains schedulings units")
                                            .append(" with prio-order defined").toString(),
                                    -1, -1, XmlUtils.xPathFromNode(cl)));
                            // Skipped without updating the previous values, so the next layer is
                            // compared with the last layer that had both a prio and a prio-order.
                            continue;
                        }
                        int prio = Integer.parseInt(cl.getAttribute("prio"));
                        // Equal prio is allowed only with equal prio-order: prio 5/order 3
                        // followed by prio 5/order 2 is flagged, while prio 5/order 3 twice is
                        // not.
                        if (previousPrioOrder < prioOrder
                                || (previousPrio == prio && previousPrioOrder != prioOrder))
                        {
                            errors.add(new FesaDocumentError(
                                    FesaDocumentError.ErrorLevel.ERROR, new StringBuilder("Concurrency layer '")
                                            .append(clName).append("' does not respect the prio ordering ")
                                            .append("defined")
                                            .append(" at class level").toString(),
                                    -1, -1, XmlUtils.xPathFromNode(cl)));
                        }
                        previousPrioOrder = prioOrder;
                        previousPrio = prio;
                    }
                }

                // Check client notifications prioOrder in DU
                Map<String, List<Element>> cnByClass = getClientNotifications(deploy);
                // Each class's notification group is sorted by prio and checked on its own, with
                // the previous values reset for each group.
                for (List<Element> clientNotifications : cnByClass.values())
                {
                    Collections.sort(clientNotifications, prioComparator);
                    previousPrioOrder = Integer.MAX_VALUE;
                    previousPrio = 0;
                    for (Element cn : clientNotifications)
                    {
                        String cnName = cn.getAttribute("name");
                        int prioOrder = getClientNotificationPrioOrder(deploy, cnName);
                        // Here prio is required: for a notification without it, parseInt gets an
                        // empty string and throws, ending the rule through the catch.
                        int prio = Integer.parseInt(cn.getAttribute("prio"));
                        // Stricter than the layer check: any two notifications of one class with
                        // the same prio are flagged, whatever their prio-order, and prio-order
                        // must not rise as prio rises.
                        if (previousPrioOrder < prioOrder || previousPrio == prio)
                        {
                            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                    new StringBuilder("Client notification '").append(cnName)
                                            .append("' does not respect the prio ordering. '").toString(),
                                    -1, -1, XmlUtils.xPathFromNode(cn)));
                        }
                        previousPrioOrder = prioOrder;
                        previousPrio = prio;
                    }
                }
                return errors;
            }
            else if (entity instanceof InstantiationClass)
            {
                InstantiationClass instance = (InstantiationClass) entity;

                List<String> classNames = instance.getClassNames();

                for (String className : classNames)
                {
                    int previousPrio = Integer.MAX_VALUE;
                    // Thread elements are checked in the order returned, without sorting, so prio
                    // must not increase along that order. For example, 20, 15, 15 passes, but 15
                    // followed by 20 is flagged.
                    for (Element e : instance.getClientNotificationThreadsElements(className))
                    {
                        if (e.hasAttribute("prio"))
                        {
                            int prio = Integer.parseInt(e.getAttribute("prio"));
                            if (prio > previousPrio)
                            {
                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR,
                                        new StringBuilder("Client notification '").append(e.getTagName())
                                                .append("' does not respect the prio ordering").toString(),
                                        -1, -1, XmlUtils.xPathFromNode(e)));
                            }
                            previousPrio = prio;
                        }
                        else
                        {
                            // An element without prio is only logged and leaves previousPrio
                            // unchanged, so the next element is compared with the last one that
                            // had a prio.
                            LOGGER.info(
                                    "Priority check could not be performed, priority attribute missing in thread configuration in {}",
                                    instance.getName());
                        }
                    }
                }
                return errors;
            }
        }
        catch (Exception e)
        {
            // Only the exception message is logged. Errors found before the failure are still
            // returned, and entities of other types get the empty list.
            LOGGER.error("Could not execute prio rule: {}", e.getMessage());
        }
        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity)
    {
        return false;
    }

    /**
     * Iterates all the scheduling units contained in the concurrency layer and
     * checks whether all the scheduling units have the same value for their
     * 'prio-order' attribute
     * @param deploy the fesa deployment unit
     * @param concurrencyLayer the concurrency layer XML element
     * @return zero if the concurrency-layer does not have prio-order attributes
     *         defined for the contained scheduling units; a positive number
     *         with the prio-order of the scheduling units if they all have the
     *         exact same prio-order; a negative number if the
     *         scheduling-units have different prio-orders
     * @throws cern.fesa.model.exception.FesaException
     */
    private int getConcurrencyLayerPrioOrder(DeployUnit deploy, Element concurrencyLayer) throws FesaException
    {
        // Every included scheduling unit whose name equals the reference contributes its
        // prio-order, and empty values are ignored. The set collapses repeats, so orders 3 and 3
        // return 3, while 3 and 4 return -1.
        List<Element> includedSU = deploy.getIncludedSchedulingUnitElements();
        Set<Integer> prioOrder = new HashSet<>(1);
        List<Element> schedulingUnits = deploy.getElements(concurrencyLayer, "scheduling-unit");
        for (Element su : schedulingUnits)
        {
            String suName = su.getAttribute("scheduling-unit-name-ref");
            for (Element isu : includedSU)
            {
                if (isu.getAttribute("name").equals(suName))
                {
                    String prioOrderStr = isu.getAttribute("prio-order");
                    if (!prioOrderStr.isEmpty())
                    {
                        prioOrder.add(Integer.parseInt(prioOrderStr));
                    }
                }
            }

        }

        if (prioOrder.isEmpty())
        {
            return 0;
        }
        else if (prioOrder.size() == 1)
        {
            return prioOrder.iterator().next();
        }

        return -1;
    }

    /**
     * Groups notifications by the text before the first ':' in their name, keeping the returned
     * order within each group. A name without ':' makes substring throw, which ends the rule
     * through the catch in execute.
     */
    private Map<String, List<Element>> getClientNotifications(DeployUnit deploy) throws FesaException
    {
        Map<String, List<Element>> cnByClass = new HashMap<>();
        List<Element> clientNotifications = deploy.getClientNotificationElements();
        for (Element cn : clientNotifications)
        {
            String cnName = cn.getAttribute("name");
            String className = cnName.substring(0, cnName.indexOf(':'));
            if (cnByClass.containsKey(className))
            {
                cnByClass.get(className).add(cn);
            }
            else
            {
                List<Element> classNotifications = new ArrayList<>();
                classNotifications.add(cn);
                cnByClass.put(className, classNotifications);
            }
        }
        return cnByClass;
    }

    /**
     * Returns the prio-order of the first included client notification with this name, or 0 when
     * none matches. A match with an empty prio-order throws NumberFormatException.
     */
    private int getClientNotificationPrioOrder(DeployUnit deploy, String clientNotificationName)
            throws FesaException
    {
        List<Element> includedCN = deploy.getIncludedClientNotificationElements();
        for (Element icn : includedCN)
        {
            if (icn.getAttribute("name").equals(clientNotificationName))
            {
                return Integer.parseInt(icn.getAttribute("prio-order"));
            }
        }
        return 0;
    }
}
