/*
 * Blanks instance-file values for fields whose design default is exactly the text "{{}}".
 * fixLabSpecific is the entry point and passes the entity to fixDefaultEmptyStringInInstance,
 * which acts only on an InstantiationClass. For each class name it reads src/<name>.design from
 * the workspace project of the same name and collects each field's default. For each field whose
 * default matches, it rewrites the value elements of that class's device instances in the
 * instantiation DOM. The result tells whether any value was rewritten; the version and release
 * managers are handed straight to DocumentFixer.
 */
package cern.fesa.control.validation;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.util.List;

import org.apache.xerces.dom.ElementImpl;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DocumentFixer with lab-specific fixes.
 */
public class LabDocumentFixer extends DocumentFixer {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDocumentFixer.class);
	/**
	 * Marker compared against design defaults and instance values; its length of 4 is also the
	 * cut-off below which an instance value is cleared.
	 */
	private String EMPTY_STRING = "{{}}";

	/**
	 * @see cern.fesa.control.validation.DocumentFixer#setVersionManager(cern.fesa.control.version.VersionManager)
	 */
	@Override
	public void setVersionManager(final VersionManager versionManager) {
		// Delegates only; this subclass adds no handling of its own for the manager.
		super.setVersionManager(versionManager);
	}

	/**
	 * @see cern.fesa.control.validation.DocumentFixer#setReleaseManager(cern.fesa.control.release.ReleaseManager)
	 */
	@Override
	public void setReleaseManager(final ReleaseManager releaseManager) {
		// Delegates only, as for the version manager.
		super.setReleaseManager(releaseManager);
	}

	/**
	 * Applies the lab-specific fixes to the given entity.
	 */
	protected boolean fixLabSpecific(final FesaEntity fesaEntity) throws FesaException {

		// specific fix for operational text arrays
		return fixDefaultEmptyStringInInstance(fesaEntity);

	}

	/**
	 * Clears instance values of fields whose design default is {{}} when they are shorter than or equal to {{}}.
	 */
	protected boolean fixDefaultEmptyStringInInstance(final FesaEntity fesaEntity) throws FesaException {
		// Set only when a value element is rewritten; an entity that is not an InstantiationClass
		// skips the block and returns false.
		boolean modified = false;

		if (fesaEntity instanceof InstantiationClass) {
			InstantiationClass instantiationClass = (InstantiationClass) fesaEntity;
			List<String> instanceClassnames = instantiationClass.getClassNames();
			for (String className : instanceClassnames) {
				// process indivd. DI
				IWorkspace workspace = null;
				try {
					// Outside a running Eclipse workbench, such as in the command-line tool,
					// getWorkspace throws IllegalStateException, and the whole call then returns
					// false at once.
					workspace = ResourcesPlugin.getWorkspace();
				} catch (IllegalStateException ise) {
					LOGGER.error("The Eclipse " + ise.getMessage());
					LOGGER.warn("Could not fix empty default values with FESA CLI tool, " + "Eclipse workspace is not usable from the command line.");
					return false;
				}
				final IWorkspaceRoot workspaceRoot = workspace.getRoot();
				// The design is found by convention: a class named Foo is read from the file
				// Foo/src/Foo.design in the project named after it.
				IProject project = workspaceRoot.getProject(className);
				// get design name
				String designFilename = project.getName() + ".design";
				final IFolder dir = project.getFolder("src");
				final IFile designFile = dir.getFile(designFilename);
				FesaDocument document = new FesaDocument(designFile.getLocationURI());
				if (document != null) {

					// The read result is cast to DesignClass, so the file must parse as a design
					// document; a ClassCastException is not caught here.
					DesignClass designDocument = (DesignClass) document.read();
					String designClassName = designDocument.getName();

					List<Element> designfields = designDocument.getFieldElements();
					for (Element element : designfields) {
						if (element instanceof ElementImpl) {
							String fieldName = element.getAttribute("name");
							// get default value if there is any
							String defaultValue = "";
							if (element.hasChildNodes()) {
								NodeList subNodes = element.getChildNodes();
								// If a field has several default children, the last one wins,
								// because each match overwrites defaultValue.
								for (int k = 0; k < subNodes.getLength(); k++) {
									Node subField = subNodes.item(k);
									if (subField instanceof ElementImpl && subField.getNodeName().equals("default")) {
										defaultValue = subField.getTextContent();
									}
								}
							}
							// process only if there is something
							if (defaultValue != null && !defaultValue.isEmpty()) {
								// Only an exact "{{}}" default triggers the rewrite; a default
								// such as "{{0}}" leaves the instances untouched.
								if (defaultValue.equals(EMPTY_STRING)) {
									// replace {{}} as default value
									List<Element> instanceElements = instantiationClass.getDeviceInstanceElements(designClassName);
									for (Element instanceElement : instanceElements) {
										if (instanceElement instanceof ElementImpl && instanceElement.hasChildNodes()) {
											NodeList dataProperties = instanceElement.getChildNodes();
											// The search goes to a fixed depth: instance element,
											// each child element, the grandchild named like the
											// design field, then that grandchild's value children.
											for (int j = 0; j < dataProperties.getLength(); j++) {
												Node dataProperty = dataProperties.item(j);
												if (dataProperty instanceof ElementImpl && dataProperty.hasChildNodes()) {
													NodeList dataExport = dataProperty.getChildNodes();
													for (int l = 0; l < dataExport.getLength(); l++) {
														Node dataField = dataExport.item(l);
														if (dataField instanceof ElementImpl && dataField.getNodeName().equals(fieldName) && dataField.hasChildNodes()) {
															NodeList dataValueNodes = dataField.getChildNodes();
															for (int x = 0; x < dataValueNodes.getLength(); x++) {
																Node dataValueNode = dataValueNodes.item(x);
																if (dataValueNode.getNodeName().equals("value")) {
																	// A value shorter than 4 characters or equal to
																	// "{{}}" is cleared. For example, "{}" (length 2)
																	// and "{{}}" are emptied and "{{1}}" (length 5) is
																	// kept. An already empty value (length 0) is set
																	// again and still counts as a modification.
																	if (dataValueNode.getTextContent().length() < EMPTY_STRING.length()
																			|| dataValueNode.getTextContent().equals(EMPTY_STRING)) {
																		LOGGER.info("Specific promotion: adjusting entries in instance file for empty strings ({{}})");
																		dataValueNode.setTextContent("");
																		modified = true;
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return modified;
		}
		return modified;
	}

}
