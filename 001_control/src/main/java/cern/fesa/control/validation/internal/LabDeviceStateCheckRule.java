package cern.fesa.control.validation.internal;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * FESA Control Room Class rule for the deployment class. The productive devices must be set into the correct state
 * Example: <code>
 <device-instance state="operational">
 <name>GD_EDICREF_CPU1</name>
 </device-instance>
 </code>
 * <p/>
 * Violations are reported as warnings.
 */
public class LabDeviceStateCheckRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceStateCheckRule.class);

    /**
     * Applies only to instantiation classes. The level stays WARNING for every issue this rule
     * reports.
     */
    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> issues = new LinkedList<>();

        try {
            if (entity instanceof InstantiationClass) {
                final InstantiationClass instance = (InstantiationClass) entity;
                final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

                FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

                final List<Element> devices = instance.getAllDeviceElements();

                final List<String> deviceElementStates = new ArrayList<>();
                final List<String> deviceElementNames = new ArrayList<>();

                for (final Element device : devices) {
                    final String nameValue = device.getAttribute("name");
                    final String stateValue = device.getAttribute("state");

                    // global-instance elements are skipped. Names and states are appended
                    // together, so equal indexes in the two lists refer to the same device.
                    if (!"global-instance".equals(device.getNodeName())) {
                        deviceElementStates.add(stateValue);
                        deviceElementNames.add(nameValue);
                    }
                    LOGGER.trace("Device " + nameValue + " state: " + stateValue);
                }

                // Iterate through both lists simultaneously
                int i = 0;
                for (final String stateValue : deviceElementStates) {
                    // A name containing "GD_" anywhere, not only as a prefix, is reported unless
                    // its state is "expert". Any other name is reported unless its state is
                    // exactly "operational", so a missing state, read as "", is reported.
                    final String name = deviceElementNames.get(i);
                    // Not every device is productive or expert (e.g. the simulation devices...)
                    if (!name.contains("GD_") && !stateValue.equals("operational")) {
                        final String message = "Productive FESA device-instances: the device-instance "
                                + "state must be 'operational': " + name + ". Expert properties must not.";
                        // No XPath is attached; the device is named only in the message.
                        issues.add(new FesaDocumentError(level, message, -1, -1, null));
                    } else if (name.contains("GD_") && !stateValue.equals("expert")) {
                        final String message = "Productive FESA device-instances: the global device-instance "
                                + "state must be 'expert': " + name + ". Expert properties must not.";
                        issues.add(new FesaDocumentError(level, message, -1, -1, null));
                    }
                    i++;
                }
            }
        } catch (final Exception e) {
            LOGGER.error("Could not apply GSI device state attribute validation rule: " + e.getMessage());
        }
        return issues;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // no possible fix
        return false;
    }

}
