/*
 * Declares the release operations for class and deploy-unit projects and the queries around them.
 * A current release environment is set, read back or chosen from the list of known environments.
 * Location and path getters give the release folders, plus binary folders that take a CPU name.
 * The release overloads differ in how much they are given: only a CPU, or build arguments with one
 * FEC or with a list of FECs, plus further flags.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Releases class and deploy-unit projects and tells where released artifacts are located.
 */
public interface ReleaseManager {

	void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment);

	List<ReleaseEnvironment> getReleaseEnvironments();

	ReleaseEnvironment getCurrentReleaseEnvironment();

	File getClassReleaseLocation();

	File getDeployUnitReleaseLocation();

	File getClassBinaryLocation(String cpu);

	File getDeployUnitBinaryLocation(String cpu);

	String getClassReleasePath();

	String getDeployUnitReleasePath();

	String getClassBinaryPath();

	String getDeployUnitBinaryPath();

	/**
	 * The shortest form, taking only the document and a CPU name, with none of the build
	 * arguments, FEC targets or script options of the overloads below.
	 */
	void release(FesaDocument fesaDocument, String cpu) throws FesaException;

	/**
	 * Targets a single FEC; the next overload takes the same options with a list of FECs instead.
	 */
	void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage,
			boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) throws FesaException;

	void release(FesaDocument fesaDocument, String cpu, String buildArguments, List<String> fecs, boolean RTusage,
			boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) throws FesaException;

	/**
	 * Takes a list of documents and a list of CPU sets, with a flag named stage.
	 */
	void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException;

	void releaseBeans(String className, Version version) throws FesaException;

	void releaseNavigator(FesaDocument fesaDocument) throws FesaException;

	/**
	 * The check takes a project name, version, project type and CPU name rather than a document.
	 */
	boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException;

	List<FesaDocument> sortForRelease(List<FesaDocument> fesaDocuments);

	void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location) throws FesaException, InterruptedException;

	boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC);

	void setSkipRepositoryCheck(boolean skip);

	void setSkipSynchronization(boolean skip);

	void setSkipBuild(boolean skip);

	void setDBExport(boolean skip);

	boolean precheckRelease(File projectRoot, String cpu);
}
