/*
 * Gives read access to a deploy-unit document through XPath queries run by the inherited
 * FesaEntity helpers. It returns the class headers the unit lists, which getClassHeader scans by
 * name, and the concurrency layers, client notifications and included scheduling units and
 * notifications found under the scheduler and included sections.
 */
package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A deploy unit (root "deploy-unit", file extension .deploy or .deploysubset). The layout is
 * described at the top of deploy-unit.xsd.
 */
public class DeployUnit extends FesaEntity {

	public DeployUnit(Document document) {
		// The base class receives the element names that hold the unit's name and its version.
		super(document, "deploy-unit-name", "version");
	}

	public List<DesignClassHeader> getClasses() throws FesaException {
		return getHeaders("/deploy-unit/classes/class");
	}

	/**
	 * A linear scan with exact, case-sensitive name comparison; if two headers share a name, the
	 * first wins. An unknown name throws, naming the class and the unit, instead of returning
	 * null.
	 */
	public DesignClassHeader getClassHeader(String className) throws FesaException {
		for (DesignClassHeader header : getClasses()) {
			if (header.getName().equals(className)) {
				return header;
			}
		}
		throw new FesaException("Class '" + className + "' not found in deploy unit " + getName());
	}

	public List<Element> getConcurrencyLayerElements() throws FesaException {
		// Only the direct children of scheduler are matched, as in the scheduler section of the
		// RulesTest deploy unit.
		return getElements("/deploy-unit/scheduler/concurrency-layer");
	}

	public List<Element> getClientNotificationElements() throws FesaException {
		return getElements("/deploy-unit/scheduler/client-notification");
	}

	public List<Element> getIncludedSchedulingUnitElements() throws FesaException {
		// The included section is where the scheduling units and client notifications carrying
		// prio-order appear in the RulesTest deploy unit.
		return getElements("/deploy-unit/included/scheduling-unit");
	}

	public List<Element> getIncludedClientNotificationElements() throws FesaException {
		return getElements("/deploy-unit/included/client-notification");
	}
}
