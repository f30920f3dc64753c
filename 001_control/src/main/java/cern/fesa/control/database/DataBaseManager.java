package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Exports FESA documents to the lab's configuration database and reads them back.
 */
public interface DataBaseManager {

	/**
	 * Selects the database the exports go to, e.g. "DEV_GSI", "INT_GSI" or "PRO_GSI".
	 */
	void setReleaseDatabase(String releaseDatabase);

	void setCredentialProvider(CredentialProvider credentialProvider);

	/**
	 * Exports a class design, deploy unit or instance.
	 */
	boolean export(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Exports a document for one CPU.
	 */
	boolean export(FesaDocument fesaDocument, String cpu) throws FesaException;

	/**
	 * Exports the subset documents generated from the original document for one CPU.
	 */
	boolean exportAllSubsets(FesaDocument originalDocument, List<FesaDocument> fesaDocuments, String cpu)
			throws FesaException;

	List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName);

	FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder) throws FesaException;

	String extractFesa210Class(String className, String classVersion);

	String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument) throws FesaException;

	void removeInstantiationUnit(String serverName);

	void promoteInstance(String serverName, String targetVersion, boolean allowUnusedMapping,
			boolean allowDefaultEvent, boolean allowChangeCustomTypes);
}
