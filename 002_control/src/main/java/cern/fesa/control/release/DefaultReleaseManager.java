package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases a project by running make in its root folder; the release paths are built from the
 * release and binary locations set on this manager.
 */
public class DefaultReleaseManager implements ReleaseManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReleaseManager.class);

	protected static final String RELEASE_PARAMS = "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO";
	
	/**
	 * Starting from releaseLocation (defined in properties) FESA class release location is
	 * RELEASE_LOCATION/CLASS_LOCATION
	 */
	protected static final String CLASS_LOCATION = "fesa-class/";
	
	/**
	 * Starting from releaseLocation (defined in properties) FESA deployment release location is
	 * RELEASE_LOCATION/DEPLOY_LOCATION
	 */
	protected static final String DEPLOY_LOCATION = "fesa-deploy-unit/";
	
	private static final String ZIP_EXTENSION = ".zip";
	
	private ResourceLocator resourceLocator;

	/**
	 * Location (absolute path) of releases directory where all released FESA classes and deployment
	 * units are located
	 */
	private String releaseLocation;
	/**
	 * Location (absolute path) of FESA binary directory (typically well known directory where 
	 * bin_tar gets unpacked).
	 */
	private String binaryLocation;
	
	/**
	 * List of release environments
	 */
	protected List<ReleaseEnvironment> releaseEnvironments;

	/**
	 * Current release environment
	 */
	protected ReleaseEnvironment currentReleaseEnvironment;

	public void setResourceLocator(ResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}
	
	public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments) {
		this.releaseEnvironments = releaseEnvironments;
	}
	
	@Override
	public void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment) {
		this.currentReleaseEnvironment = releaseEnvironment;
	}
	
	@Override
	public List<ReleaseEnvironment> getReleaseEnvironments() {
		return this.releaseEnvironments;
	}

	@Override
	public ReleaseEnvironment getCurrentReleaseEnvironment() {
		return this.currentReleaseEnvironment;
	}
	
	/**
	 * Releases location (releaseLocation) is expected to be absolute path of a directory where all
	 * the final released artifacts (FESA classes and deployment units) are located
	 * 
	 * @param releaseLocation
	 */
	public void setReleaseLocation(String releaseLocation) {
		/**
		 * Make sure the releaseLocation ends with the file separator
		 */
		this.releaseLocation = releaseLocation;
		// The trailing separator lets the path getters concatenate directly, e.g. "/opt/rel"
		// becomes "/opt/rel/" and then "/opt/rel/fesa-class/".
		if (!releaseLocation.endsWith(File.separator)) {
			this.releaseLocation = this.releaseLocation + File.separator;
		}
	}

	/**
	 * Location of FESA binary directory (typically well known directory where bin_tar gets unpacked).
	 * 
	 * @param binaryLocation
	 */	
	public void setBinaryLocation(String binaryLocation) {
		/**
		 * Make sure the binaryLocation ends with the file separator
		 */
		this.binaryLocation = binaryLocation;
		if (!binaryLocation.endsWith(File.separator)) {
			this.binaryLocation = this.binaryLocation + File.separator;
		}
	}
	
	@Override
	public File getClassReleaseLocation() {
		/**
		 * Get release location of FESA classes (releases directory where classes are located)
		 */
		File relLoc = new File(this.releaseLocation);
		// File ignores the trailing separators, so this points at the same folder as
		// getClassReleasePath.
		return new File(relLoc, CLASS_LOCATION);
	}

	@Override
	public File getDeployUnitReleaseLocation() {
		/**
		 * Get release location of FESA deployment units (release directory where deployment units 
		 * are located)
		 */
		File relLoc = new File(this.releaseLocation);
		return new File(relLoc, DEPLOY_LOCATION);
	}

	@Override
	public File getClassBinaryLocation(String cpu) {
			throw new UnsupportedOperationException();
	}

	@Override
	public File getDeployUnitBinaryLocation(String cpu) {
			throw new UnsupportedOperationException();
	}
	
	@Override
	public String getClassReleasePath() {
		// Plain concatenation keeps the trailing "/" from CLASS_LOCATION, unlike the File variant.
		return this.releaseLocation+CLASS_LOCATION;
	}

	@Override
	public String getDeployUnitReleasePath() {
		return this.releaseLocation+DEPLOY_LOCATION;
	}
	
	@Override
	public String getClassBinaryPath() {
		return this.binaryLocation+CLASS_LOCATION;
	}

	@Override
	public String getDeployUnitBinaryPath() {
		return this.binaryLocation+DEPLOY_LOCATION;
	}
	
	@Override
	public void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec,  
			boolean RTusage, boolean useCustomTimingScript,
			String customTimingScriptPath, boolean useComfortFunctions) throws FesaException {
		
		LOGGER.debug("Releasing {} for CPU {} on FEC {}", fesaDocument.getName(), cpu, fec);
		try {
			File projectRoot = fesaDocument.getProjectPath();
			// The command runs in the project root, e.g. "make SKIP_SVN_SYNC_CHECK=1
			// SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO CPU=L865"; any failure is rethrown as
			// FesaException.
			ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
		} catch (Exception e) {
			throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu + " on FEC " + fec, e);
		}
	
	}
	
	@Override
	public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException {
		throw new UnsupportedOperationException();
	}
	

	@Override
	public void releaseBeans(String className, Version version) throws FesaException {
		throw new UnsupportedOperationException("Beans release must be implemented in lab specific parts");
	}
	
	@Override
	public void releaseNavigator(FesaDocument fesaDocument) throws FesaException {
		
		// Searching parent folder
		File fecDir = fesaDocument.getParentFile();
		
		// Opening configuration file
		File zipFile = new File(fecDir, fecDir.getName() + ZIP_EXTENSION);
		
		// Deploy unit name is the folder three levels above fecDir
		String duName = fecDir.getParentFile().getParentFile().getParentFile().getName();
		String fecName = fecDir.getName();
		String instanceName = fesaDocument.getName();
		
		// Making sure the file exists
		if (!zipFile.exists()) {
			throw new FesaException("Preparation for " + instanceName + " must be done before launching the navigator");
		}

		// Copy the file into the deployment unit release location
		File deployUnitReleaseDirectory = getDeployUnitReleaseLocation();
		// FEC and instance names are joined with no separator, and the instance name keeps its
		// extension, e.g. "cfv-x" and "Dev.instance" give "fecs/DU/cfv-xDev.instance.zip".
		File dest = new File(deployUnitReleaseDirectory, "fecs/"+duName+"/"+fecName+instanceName+".zip");
		// The result of mkdirs is not checked; if the folder cannot be made, the copy below fails
		// and is rewrapped.
		dest.getParentFile().mkdirs();
		try {
			LOGGER.debug("copy {} to {}",zipFile, dest);
			// REPLACE_EXISTING lets a second release overwrite the archive left by an earlier one.
			Files.copy(zipFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);

		} catch (Exception e) {
			throw new FesaException("Could not release navigator config file: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Both binary-location getters throw UnsupportedOperationException in this class, so this
	 * check only works in a subclass that overrides them; the checked path is
	 * location/name/version.
	 */
	@Override
	public boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException {

		// Retrieve binary directory
		File location;
		if (type == ProjectType.CLASS_PROJECT) {
			location = this.getClassBinaryLocation(cpu);
		} else if (type == ProjectType.DEPLOY_UNIT_PROJECT) {
			location = this.getDeployUnitBinaryLocation(cpu);
		} else {
			throw new FesaException("FesaDocument is not class nor deploy unit; cannot check if it is released.");
		}
		 
		// check if file exists
		File fesaEntityPath = new File(location, name + File.separator + version.toString());
		return fesaEntityPath.exists();

	}

	@Override
	public List<FesaDocument> sortForRelease(List<FesaDocument> fesaDocuments) {
		// The release order comes entirely from the build manager's sort.
		return BuildManager.sortFesaDocuments(fesaDocuments);
	}

	/**
	 * Subclasses can override this to change the make variables; the CPU part is appended last.
	 */
	protected String releaseParams(String cpu) {
		return RELEASE_PARAMS + releaseCpuParam(cpu);
	}
	
	protected String releaseCpuParam(String cpu) {
		// The leading space separates this from the preceding variables.
		return " CPU=" + cpu;
	}

	@Override
	public void release(FesaDocument fesaDocument, String cpu) throws FesaException {
	}

	@Override
	public void release(FesaDocument fesaDocument, String cpu, String buildArguments, List<String> fecs, 
			boolean RTusage, boolean useCustomTimingScript,
			String customTimingScriptPath, boolean useComfortFunctions) throws FesaException {
	}
	
	@Override
	public void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location) throws FesaException, InterruptedException {
	}

	@Override
	public boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC) {
		return false;
	}

	@Override
	public void setSkipRepositoryCheck(boolean skip) {
	}

	@Override
	public void setSkipSynchronization(boolean skip) {
	}
	
	@Override
	public void setSkipBuild(boolean skip) {
	}

	@Override
	public void setDBExport(boolean skip) {
	}

	@Override
	public boolean precheckRelease(File projectRoot, String cpu) {
		return true;
	}
	
}
