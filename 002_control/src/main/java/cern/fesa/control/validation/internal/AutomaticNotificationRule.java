/*
 * Reports explicit notifications in a design class that repeat what automatic notification already
 * covers, for documents at or above a configured FESA version. For each setting or command
 * property, the server action named by its set-action is looked up and its notified-property
 * entries are narrowed to local setting properties. Two checks then run on that list: a property
 * may not notify itself, and it may not notify a property whose output data fields overlap its own
 * input data fields. Findings collect in the errors field, which execute resets each call; execute
 * compares against asOfVersion, which only setAsOfVersion assigns.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutomaticNotificationRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(AutomaticNotificationRule.class);

	/**
	 * Replaced at the start of each execute and filled by the two build methods, which is why the
	 * checks return nothing and execute returns this field; it is null until execute first runs.
	 */
	private List<FesaDocumentError> errors;
	private Version asOfVersion;
	
	/**
	 * A FesaException from either accessor is wrapped unchecked, and execute's catch then rethrows
	 * it with its own message.
	 */
	private List<Element> getSettingAndCommandProperties(DesignClass designClass) {
		List<Element> properties = new ArrayList<>();
		try 
		{
			properties.addAll(designClass.getSettingPropertyElements());
			properties.addAll(designClass.getCommandPropertyElements());
		}
		catch (FesaException e) 
		{
			throw new RuntimeException(e);
		}
		return properties;
	}

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		errors = new ArrayList<>();
		try {
			// Entities that are not design classes, and versions below asOfVersion, give an empty
			// list.
			if (!(entity instanceof DesignClass)) {
				return errors;
			}
			DesignClass design = (DesignClass) entity;		    	
			
			if (!design.getFesaVersion().greaterOrEqual(asOfVersion)) {
				return errors;
			}
		
			List<Element> properties = getSettingAndCommandProperties(design);
			
			for (Element property : properties) {
				String propertyName = property.getAttribute("name");		
				// null means the set-action names no server action or the action was not found;
				// such properties are skipped.
				List<Element> notifiedProperties = getNotifiedSettingProperties(design, property);
				if (notifiedProperties == null) {
					continue;
				}
				checkAutoNotification(propertyName, notifiedProperties);
				checkRelatedPropertyNotifications(design, propertyName, notifiedProperties);
			}
		}
		catch (Exception e) {
			String message = "Could not execute automatic notifications rule: " + e.getMessage();
			LOGGER.error(message, e);
			// Any failure, including the RuntimeExceptions thrown by helpers, is logged and
			// rethrown, so one bad property aborts the rule instead of returning a partial list.
			throw new RuntimeException(message, e);
		}	
		return errors;
	}

	/**
	 * Only one self-reference is reported: break stops even if the property lists itself twice.
	 */
	public void checkAutoNotification(String propertyName, List<Element> notifiedProperties) {
		for (Element notifiedProperty : notifiedProperties) {
			if (notifiedProperty.getAttribute("property-name-ref").equals(propertyName)) {
				buildAutoNotifyError(propertyName, notifiedProperty);
				break;
			}
		}
	}

	private void checkRelatedPropertyNotifications(DesignClass design, String propertyName, List<Element> notifiedProperties) {
		// Input fields of the notifier are compared with output fields of each notified property;
		// for example if P has an input value-item bound to field x and Q an output one bound to
		// x, P notifying Q is reported.
		Set<String> propertyDataFieldNames = getDataFieldNames(design, propertyName, true, false);
		
		for (Element notifiedProperty : notifiedProperties) {
			String notifiedPropertyName = notifiedProperty.getAttribute("property-name-ref");
			// Self-notification is already reported by checkAutoNotification, so it is not
			// reported twice.
			if (notifiedPropertyName.equals(propertyName)) {
				continue;
			}
			try {
				// Unlike the name-based overload, a lookup failure here aborts the rule rather
				// than giving an empty set.
				Element property = design.getPropertyByName(notifiedPropertyName);
				Set<String> notifiedPropertyDataFieldNames = getDataFieldNames(property, false, true);
				
				if (notifiedPropertyDataFieldNames
						.stream()
						.anyMatch(propertyDataFieldNames::contains)) {
					buildRelatedPropertyError(propertyName, notifiedProperty);					
				}
			}
			catch (FesaException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}
	
	/**
	 * A property that cannot be found counts as having no data fields, so it never triggers the
	 * overlap error.
	 */
	private Set<String> getDataFieldNames(DesignClass design, String propertyName, boolean input, boolean output) {
		try {
			Element property = design.getPropertyByName(propertyName);
			return getDataFieldNames(property, input, output);
		}
		catch (FesaException e) {
			return new HashSet<>();
		}
	}

	private Set<String> getDataFieldNames(Element property, boolean input, boolean output) {
		// value-items
		//   +data-field-ref field-name-ref
		Set<String> dataFieldNames = new HashSet<>();
		NodeList valueItems = property.getElementsByTagName("value-item");
		for (int i = 0; i < valueItems.getLength(); i++) {
			Element valueItem = (Element) valueItems.item(i);
			// valueOf throws IllegalArgumentException for a missing or unknown direction, which
			// aborts the rule through execute's catch.
			DesignClass.Direction direction = DesignClass.Direction.valueOf(valueItem.getAttribute("direction"));
			// only gather data-field names matching direction (Input/Output)
			if ((input && direction.isInput()) || (output && direction.isOutput())) {
				NodeList dataFieldRefs = valueItem.getElementsByTagName("data-field-ref");
				// A value-item with no data-field-ref is not bound to a field; when present, only
				// the first reference is read.
				if (dataFieldRefs.getLength() == 0) {
					continue;
				}
				Element dataFieldRef = (Element) dataFieldRefs.item(0);
				String fieldNameRef = dataFieldRef.getAttribute("field-name-ref");
				// Empty names are dropped so two unbound items never look like an overlap.
				if (!fieldNameRef.isEmpty()) {
					dataFieldNames.add(fieldNameRef);
				}
			}
		}
		return dataFieldNames;
	}

	private List<Element> getNotifiedSettingProperties(DesignClass design, Element propertyElement) {
		NodeList notifiedProperties = getNotifiedProperties(design, propertyElement);
		if (notifiedProperties == null) {
			return null;
		}
		List<Element> properties = new ArrayList<Element>();
		for (int i = 0; i < notifiedProperties.getLength(); i++) {
			Element property = (Element) notifiedProperties.item(i);
			String propertyName = property.getAttribute("property-name-ref");
			// Qualified names with '::' are not looked up in this design, so they take no part in
			// either check.
			if (propertyName.contains("::")) {
				// dependent property
				continue;
			}
			else {
				try {
					// Notified command properties are dropped; only setting properties are
					// checked.
					if (design.isSettingProperty(propertyName)) {
						properties.add(property);
					}
				}
				catch (FesaException e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		}
		return properties;
	}

	private NodeList getNotifiedProperties(DesignClass design, Element propertyElement) {
		// Only the first set-action and its first server-action-ref are used.
		Element setActionElement = (Element) propertyElement.getElementsByTagName("set-action").item(0);	
		NodeList serverAction = setActionElement.getElementsByTagName("server-action-ref");
		if (serverAction.getLength() == 0) {
			return null;
		}
		Element serverActionElement = (Element ) serverAction.item(0);		
		String setActionName = serverActionElement.getAttribute("server-action-name-ref");
		try {
			return design.getActionByName(setActionName).getElementsByTagName("notified-property");
		}
		catch (FesaException e) {
			// An unknown action name is handled like no action: the property is skipped.
			return null;
		}
	}
	
	private void buildAutoNotifyError(String propertyName, Element notifiedPropertyElement) {
		String message = "FesaRule: Property '" + propertyName + "' must not notify itself explicitly.";
		errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(notifiedPropertyElement)));

	}	
	
	private void buildRelatedPropertyError(String propertyName, Element notifiedPropertyElement) {
		String notifiedPropertyName = notifiedPropertyElement.getAttribute("property-name-ref");
		String message = "FesaRule: Property '" + propertyName + "' must not notify setting-property '" + notifiedPropertyName + "' explicitly because it's notified by built-in automatic notifications.";
		errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(notifiedPropertyElement)));
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// No automatic fix; false means the entity was not changed.
		return false;
	}

	/**
	 * Sets the threshold version; documents with a lower FESA version are not checked, and an
	 * unparsable string surfaces as FesaException.
	 */
	public void setAsOfVersion(String asOfVersion) throws FesaException {
		this.asOfVersion = new Version(asOfVersion);
	}
}
