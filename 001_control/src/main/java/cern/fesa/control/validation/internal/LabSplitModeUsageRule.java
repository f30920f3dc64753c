/*
 * Warns when one executable element of a deploy unit holds more than one child element named
 * "server" or "rt" in total. Each executable is checked on its own and gives at most one warning,
 * which points at the last such child found. Only FesaException is caught and logged; the findings
 * gathered so far are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This validation rule checks if the release procedure can handle this project.
 */
public class LabSplitModeUsageRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabSplitModeUsageRule.class);

	/**
	 * Relative path passed to DeployUnit.getElements; every matching executable is checked
	 * separately.
	 */
	private static final String EXECUTABLE_XPATH = "deploy-unit/executable";

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DeployUnit) {
				DeployUnit du = (DeployUnit) entity;

				List<Element> executable = du.getElements(EXECUTABLE_XPATH);

				for (Element exe : executable) {
					if (exe.hasChildNodes()) {
						NodeList nodes = exe.getChildNodes();
						if (nodes.getLength() > 1) {// cheap way to check if this
													// is for sure not the
													// unsplit mode
							// bypassing checks of text-node etc; content model
							// of executable should unambiguously describe
							// dependencies of parts

							int elementCounter = 0;
							Node offendingNode = null;

							// Server and rt children are counted together. One server and one rt
							// give 2 and a warning, while a single server surrounded by text nodes
							// passes the length test above but counts only 1.
							for (int i = 0; i < nodes.getLength(); i++) {
								Node node = nodes.item(i);
								if (node instanceof Element) {

									if (node.getNodeName().equals("server")) {
										elementCounter++;
										offendingNode = node;
									}
									if (node.getNodeName().equals("rt")) {
										elementCounter++;
										offendingNode = node;
									}
								}
							}
							// Evaluated once per executable, after all its children are counted,
							// so one executable adds at most one finding.
							if (elementCounter > 1) {
								// report the violation
								String message = "FESA release procedure does not work for FESA software in split mode. Please provide your own.";
								errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
										XmlUtils.xPathFromNode(offendingNode)));
							}
						}
					}
				}
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return errors;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		return false;
	}

}
