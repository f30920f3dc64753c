/*
 * Validates, for instantiation documents newer than FESA 2.0.1, that each timing domain agrees
 * with the accelerator, accelerator zone and main mux criterion found beside it. For every
 * timing-domain element, execute reads the sibling elements' value attributes through
 * extractValue. It looks up the allowed accelerators and zones from the DeviceConfigurationManager
 * service and appends a buildError result for each mismatch. Other entities and older versions get
 * an empty list. An exception during the run is logged and the errors found until then are
 * returned; fix never changes anything.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Checks that timing domain, accelerator, accelerator zone and main mux criterion of the instantiation are
 * consistent with each other.
 */
public class LabDeviceConfigurationRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceConfigurationRule.class);

    // enumeration values timing domains:
    private static final String NONE_TAG = "NONE";
    // check accelerators
    private static final String FAIR_TAG = "FAIR";

    private static final String UNI_TAG = "UNI";

    private static final String SIS_TAG = "SIS";

    private static final String ESR_TAG = "ESR";

    // check mux criterion
    private static final String USER_TAG = "USER";

    private static final String BP_TAG = "BP";

    private static final String SEQ_TAG = "SEQ";

    private static final String MUX_CRITERION_TAG = "mainMuxCriterion";

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            // greaterThan excludes 2.0.1 itself, so that version falls outside this branch and
            // receives the empty list from the end of the method.
            if (entity instanceof InstantiationClass && entity.getFesaVersion().greaterThan(new Version("2.0.1"))) {
                final List<Element> timingDomainElems = ((InstantiationClass) entity).getTimingDomainElements();
                for (final Element timingDomainElem : timingDomainElems) {
                    // get accelerator:
                    final Element acceleratorElem = entity.getSingleElement(timingDomainElem, "../accelerator");
                    // get accelerator zone:
                    final Element acceleratorZoneElem = entity.getSingleElement(acceleratorElem, "../acceleratorZone");
                    // A missing element and a missing value attribute both read as the empty
                    // string, so the checks below test isEmpty rather than null.
                    final String timingDomain = extractValue(timingDomainElem);
                    final String accelerator = extractValue(acceleratorElem);
                    final String acceleratorZone = extractValue(acceleratorZoneElem);
                    // acceptable timing domains:
                    final DeviceConfigurationManager devConf = ServiceLocator
                            .getService(DeviceConfigurationManager.class);
                    // do not allow accelerator and timing domain values at the same time:
                    if (accelerator.equals(NONE_TAG) && !timingDomain.equals(NONE_TAG)) {
                        // Example: accelerator NONE with timing domain SIS reports "accelerator
                        // 'NONE' is not a valid value for timingDomain 'SIS'". An empty timing
                        // domain also differs from NONE, so it is reported here too.
                        errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain,
                                acceleratorElem));
                    }
                    // do not check the accelerator further if timing domain value is NONE; the
                    // mux criterion is still checked below:
                    if (!timingDomain.isEmpty() && !timingDomain.equals(NONE_TAG) && !accelerator.isEmpty()) {
                        // A null result skips the check and the accelerator is accepted. With
                        // accelerator NONE and a returned set lacking NONE, this adds a second
                        // error alongside the one above.
                        final Set<String> accelerators = devConf.getAccelerators(timingDomain);
                        if (accelerators != null && !accelerators.contains(accelerator)) {
                            errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain,
                                    acceleratorElem));
                        }
                    }
                    // control accelerator zone (FESA v2.3.2+):
                    if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
                        // From 4.2.0 on, the zone is only logged and no zone error is produced.
                        LOGGER.debug("Check accelerator zone / timing groups {} (FESA3 4.2.0)", acceleratorZone);
                    } else if (entity.getFesaVersion().greaterOrEqual(new Version("2.3.2"))) {
                        // Between 2.3.2 and 4.2.0, a zone is rejected only when all of these hold:
                        // the timing domain is FAIR, both accelerator and zone are set, the
                        // manager returns a zone set, the zone is missing from it, and the zone is
                        // not NONE.
                        LOGGER.debug("Check accelerator zone {} (FESA3 2.3.2)", acceleratorZone);
                        if (!accelerator.isEmpty() && !acceleratorZone.isEmpty()) {
                            final Set<String> zones = devConf.getAcceleratorZones(accelerator);
                            // prior FESA3 version 4.2.0, the check for the acceleratorZone applies only for the FAIR
                            // accelerator.
                            if (!timingDomain.equals(NONE_TAG) && timingDomain.equals(FAIR_TAG) && zones != null
                                    && !zones.contains(acceleratorZone) && !acceleratorZone.equals(NONE_TAG)) {
                                errors.add(buildError("acceleratorZone", acceleratorZone, "accelerator", accelerator,
                                        acceleratorZoneElem));
                            }
                        }
                    }

                    // The mux criterion is read beside the timing domain and is checked for every
                    // version above 2.0.1, whether or not the accelerator checks ran. An empty
                    // value skips all three rules.
                    final Element muxElem = entity.getSingleElement(timingDomainElem, "../" + MUX_CRITERION_TAG);
                    final String muxCriterion = extractValue(muxElem);
                    if (!muxCriterion.isEmpty()) {
                        // FAIR may not use USER; SIS, UNI and ESR may not use BP or SEQ; NONE
                        // allows only NONE. Example: timing domain UNI with criterion SEQ gives
                        // "mainMuxCriterion 'SEQ' is not a valid value for timingDomain 'UNI'".
                        if (timingDomain.equals(FAIR_TAG) && muxCriterion.equals(USER_TAG)) {
                            errors.add(buildError(MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain,
                                    muxElem));
                        }
                        if ((timingDomain.equals(SIS_TAG) || timingDomain.equals(UNI_TAG) || timingDomain
                                .equals(ESR_TAG)) && (muxCriterion.equals(BP_TAG) || muxCriterion.equals(SEQ_TAG))) {
                            errors.add(buildError(MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain,
                                    muxElem));
                        }
                        if (timingDomain.equals(NONE_TAG) && !muxCriterion.equals(NONE_TAG)) {
                            errors.add(buildError(MUX_CRITERION_TAG, muxCriterion, "timingDomain", timingDomain,
                                    muxElem));
                        }
                    }
                }
                return errors;
            }
        } catch (final Exception e) {
            LOGGER.error("Could not apply device configuration rule: " + e.getMessage());
        }
        return errors;
    }

    /**
     * Builds an ERROR-level entry with the message "<tag> '<value>' is not a valid value for
     * <predTag> '<predValue>'". Line and column are -1, and the XPath of the offending element is
     * its location.
     */
    private FesaDocumentError buildError(final String tag, final String value, final String predTag,
            final String predValue, final Element confElement) {
        final String message = tag + " '" + value + "' is not a valid value for " + predTag + " '" + predValue
                + "'";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
                XmlUtils.xPathFromNode(confElement));
    }

    /**
     * Returns the element's value attribute, or the empty string when the element is null; DOM
     * getAttribute also yields the empty string for a missing attribute.
     */
    private String extractValue(final Element element) {
        String value = "";
        if (element != null) {
            value = element.getAttribute("value");
        }
        return value;
    }

    /**
     * No automatic correction exists for this rule; false tells the caller that nothing was
     * changed.
     */
    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        return false;
    }
}
