package cern.fesa.control.build;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xpath.XPathAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The build manager is responsible for making one or all class projects. Before a project is built, it is fixed,
 * validated and, if needed, synchronized.
 * <p>
 * To launch a build, a {@link BuildManager} can be used as follows:
 * <p>
 * {@code
 *
 * BuildManager bm = new BuildManager();
 *
 * bm.setCpus("cpu1,cpu2"); bm.setMakeTargetClean("cleandepends clean"); bm.setMakeTargetBuild("all post-build");
 * bm.setDocumentFixer(documentFixer); bm.setNumberOfThreads(8);
 *
 * bm.build(new File("/tmp/base-workspace-root"), "cpu1"); }
 */

public class BuildManager implements InitializingBean {

    /**
     * Commands are assembled as "make  -jN <buildOptions> CPU=<cpu> <args>", with a doubled space
     * after make; with 8 threads, options "V=1", cpu "cpu1" and args "X=2" the command is "make
     * -j8 V=1 CPU=cpu1 X=2".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildManager.class);

    private static final String BUILD_COMMAND = "make ";
    private static final String PARALLEL_BUILD_OPTION = "-j";
    private static final String CPU_PARAMETER = " CPU=";

    private static Validator VALIDATOR = new Validator();

    /**
     * From this FESA version on, build dependencies are the compositions of a class, and before it
     * the relationships.
     */
    private static final Version ASSOCIATION_CODE_SELF_GENERATED = Version.createVersionNoCheck(2, 3, 0);

    protected DocumentFixer documentFixer;

    protected VersionManager versionManager;

    private String cpus;

    private int defaultNumberOfThreads;
    private int numberOfThreads;
    private String buildOptions = "";
    protected List<String> deployUnitRunScripts = new ArrayList<String>();

    private String makeTargetClean;
    private String makeTargetBuild;

    public void setCpus(String cpus) {
        this.cpus = cpus;
    }

    public void setBuildOptions(String buildOptions) {
        this.buildOptions = buildOptions;
    }

    public String[] getCpuList() {
        // Splits on commas only and does not trim, so "cpu1, cpu2" yields "cpu1" and " cpu2".
        return cpus.split(",");
    }

    public void setNumberOfThreads(int numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public int getDefaultNumberOfThreads() {
        return defaultNumberOfThreads;
    }

    public String getBuildOptions() {
        return buildOptions;
    }

    /**
     * Make target used to clean a project
     */

    public void setMakeTargetClean(String makeTargetClean) {
        this.makeTargetClean = makeTargetClean;
    }

    public String getMakeTargetClean() {
        return makeTargetClean;
    }

    /**
     * Make target used to build a FESA class
     */

    public void setMakeTargetBuild(String makeTargetBuild) {
        this.makeTargetBuild = makeTargetBuild;
    }

    public String getMakeTargetBuild() {
        return makeTargetBuild;
    }

    protected void checkCpuCompatibility(FesaEntity entity, String cpu) throws FesaException {
        // The check runs only when the version manager enables it; otherwise every CPU is
        // accepted.
        if (versionManager.isCheckCpuCompatibility()) {
            CpuSet compatibleCpus = getCompatibleCpus(entity);
            if (!compatibleCpus.containsCpu(cpu)) {
                throw new FesaException("FESA version " + entity.getFesaVersion() + " is not compatible with CPU " + cpu);
            }
        }
    }

    /**
     * Build a FESA class for a given CPU
     *
     * @param cpu The name of the CPU
     */

    public void build(File project, String cpu) throws FesaException {
        // Arguments from .cproject are optional, so any failure reading them falls back to an
        // empty string rather than aborting the build.
        String buildArguments = "";
        try {
            buildArguments = getBuildArguments(project, cpu);
        } catch (Exception e) {
            LOGGER.warn("Unable to get build arguments from .cproject file; using empty arguments", e);
        }

        try {
            // The -j count and CPU come from this manager, which is why getBuildArguments strips
            // those two from the .cproject arguments to avoid passing them twice.
            String command = BUILD_COMMAND + " " + PARALLEL_BUILD_OPTION + numberOfThreads + " " + buildOptions + CPU_PARAMETER + cpu + " " + buildArguments;
            ProcessUtils.launchProcess(command, project);
        } catch (IOException | InterruptedException e) {
            // Both I/O failures and interruption surface as FesaException with the cause kept.
            throw new FesaException(e.getMessage(), e);
        }
    }

    /**
     * Build a deploy-unit and its dependencies for a given CPU
     *
     * @param fesaDocument
     *            The deploy-unit
     * @param cpu
     *            The CPU to build the deploy-unit for
     */

    public void buildAll(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException {
        FesaEntity entity = fesaDocument.read();
        checkCpuCompatibility(entity, cpu);

        File workspaceRoot = fesaDocument.getProjectPath().getParentFile();

        // Every class of the deploy unit, with its dependencies, is built before the deploy unit
        // itself.
        if (entity instanceof DeployUnit) {
            DeployUnit du = (DeployUnit) entity;
            List<DesignClassHeader> classHeaders = du.getClasses();
            for (DesignClassHeader h : classHeaders) {
                // No record of built classes is kept across iterations, so a class reached from
                // several headers is fixed, synchronized and built once per path.
                buildClassAndDependencies(workspaceRoot, h, cpu, localCompile);
            }
            synchronizeAndBuild(fesaDocument, cpu, localCompile);
        } else {
            throw new FesaException("File " + fesaDocument + " is not a deploy-unit");
        }
    }

    public void buildClassAndDependencies(File workspaceRoot, DesignClassHeader header, String cpu, boolean localCompile) throws FesaException {
        // Only a local class is accepted here, while DependencyTree also looks up released
        // classes.
        FesaDocument classDocument = ClassProjectLocator.getLocalClass(workspaceRoot, header.getName(), header.getVersion());

        if (classDocument == null) {
            throw new FesaException(String.format("Local class not present (or not accessible): %s %s",
                    header.getName(), header.getVersion()));
        }

        // The located document is expected to hold a DesignClass; any other entity type fails this
        // cast.
        DesignClass design = (DesignClass) classDocument.read();
        checkCpuCompatibility(design, cpu);
        List<DesignClassHeader> relationships = getDirectBuildDependencies(design);

        // Depth-first: each dependency and its own dependencies are built before the class that
        // needs them.
        for (DesignClassHeader relation : relationships) {
            buildClassAndDependencies(workspaceRoot, relation, cpu, localCompile);
        }

        synchronizeAndBuild(classDocument, cpu, localCompile);
    }

    public void beforeSynchronize(FesaDocument fesaDocument) {
        // Only deploy units have run scripts removed; for other documents this method does
        // nothing. The result of delete is not checked.
        if (fesaDocument.isDeployUnit()) {
            Set<File> fecFolders = FesaProjectUtils.getFecFolders(fesaDocument);

            for (File fecFolder : fecFolders) {
                for (String runScriptName : deployUnitRunScripts) {
                    File runScript = new File(fecFolder, runScriptName);
                    if (runScript.exists()) {
                        runScript.delete();
                    }
                }
            }
        }
    }

    public void synchronizeAndBuild(FesaDocument fesaDocument, String cpu, boolean localCompile) throws FesaException {
        // The fixer runs before validation, so validation sees the fixed document.
        DocumentFixer.FixResult result = documentFixer.fix(fesaDocument);

        List<FesaDocumentError> errors;
        if (result.isOk()) {
            errors = VALIDATOR.validate(fesaDocument, false);
        } else {
            // When fixing fails, the fix error alone is reported and validation is skipped.
            errors = Collections.singletonList(result.error);
        }

        Validator.printErrors(errors);

        // Errors are printed first so they are visible even though the build stops here.
        if (Validator.containsError(errors)) {
            throw new FesaException("'" + fesaDocument.getAbsolutePath() + "' is not valid.");
        }

        // Read after fixing, so the CPU check and synchronizer choice use the content the fixer
        // left.
        FesaEntity entity = fesaDocument.read();
        checkCpuCompatibility(entity, cpu);

        // Synchronization is skipped for documents already synchronized, but the build below
        // always runs.
        if (!fesaDocument.isSynchronized()) {
            beforeSynchronize(fesaDocument);

            // The synchronizer depends on the FESA version declared by the document.
            Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
            synchronizer.synchronize(fesaDocument, localCompile);
        }

        LOGGER.info("{} is synchronized", fesaDocument.getName());

        build(fesaDocument.getProjectPath(), cpu);
    }

    /**
     * Returns a list of classes which the given document directly depends on to can be build.
     *
     * Before 2.3.0, this method will return the relationships. From 2.3.0 on, this method will return the
     * compositions of the class.
     *
     * @param design
     *            the design class for which direct build dependencies should be returned
     *
     * @return a list of dependencies the given design class has
     */
    public List<DesignClassHeader> getDirectBuildDependencies(DesignClass design) throws FesaException {

        // Only this method switches on the version; DependencyTree always follows relationships.
        if (design.getFesaVersion().greaterOrEqual(ASSOCIATION_CODE_SELF_GENERATED)) {
            return design.getCompositions();
        } else {
            return design.getRelationships();
        }
    }

    /**
     * Returns a list of classes which the given document depend on in order to build
     *
     * @param document
     *            FESA document
     *
     * @return a list of dependencies
     */

    public static List<DesignClassHeader> getDependencies(FesaDocument document) throws FesaException {
        return new DependencyTree(document).getSortedDependenciesAsList();
    }

    /**
     * Allows to check the dependencies of a set of FESA documents, and make sure the dependent documents are inserted
     * in the list before.
     *
     * @param documents
     *            A list of FESA documents to sort
     * @return A list containing the same FESA documents as input, but in the order that the owning class document are
     *         before the class instances
     */

    public static List<FesaDocument> sortFesaDocuments(List<FesaDocument> documents) {
        // The TreeSet orders instance files by the natural order of FesaDocument and drops entries
        // that compare equal.
        Set<FesaDocument> instanceFiles = new TreeSet<FesaDocument>();
        Iterator<FesaDocument> documentsIterator = documents.iterator();
        // retrieve the instance files and remove them from the document list. They are put at the end.
        while (documentsIterator.hasNext()) {
            FesaDocument document = documentsIterator.next();
            if (document.isInstantiationClass()) {
                instanceFiles.add(document);
                // This removes instance files from the caller's list, so the input list is
                // modified.
                documentsIterator.remove();
            }
        }

        // The result can contain documents outside the input, such as dependencies; retainAll
        // keeps only the input documents in the computed order, and instance files go last.
        List<FesaDocument> result = getFullDependencies(documents);
        result.retainAll(documents);
        result.addAll(instanceFiles);
        return result;
    }

    private static List<FesaDocument> getFullDependencies(List<FesaDocument> documents) {
        // Documents are taken in TreeSet order, and every document already covered by an earlier
        // tree is skipped.
        Set<FesaDocument> documentsToProcess = new TreeSet<FesaDocument>(documents);
        Set<FesaDocument> sortedDocuments = new LinkedHashSet<FesaDocument>(documents.size());
        while (!documentsToProcess.isEmpty()) {
            FesaDocument currentDocument = documentsToProcess.iterator().next();
            try {
                DependencyTree dt = new DependencyTree(currentDocument);
                sortedDocuments.addAll(dt.getSortedProcessedDocuments());
                documentsToProcess.removeAll(dt.getSortedProcessedDocuments());
            } catch (FesaException e) {
                // A FesaException is wrapped unchecked because this method declares no checked
                // exception.
                throw new RuntimeException(e);
            }
        }
        return new ArrayList<FesaDocument>(sortedDocuments);
    }

    // ------------------------------------------------------------------ //
    // -- Compatible CPUS methods --------------------------------------- //
    // ------------------------------------------------------------------ //

    public static class CpuSet {
        public String[] cpus;
        /**
         * When false, cpus is the full configured list rather than a framework-derived set.
         */
        public boolean restricted;

        public boolean containsCpu(String cpu) {
            for (String c : cpus) {
                if (c.equals(cpu)) return true;
            }
            return false;
        }
    }

    /**
     * Get the list of compatible cpus for 1 entity
     *
     * @return The list of compatible cpus for the entity
     */
    public CpuSet getCompatibleCpus(FesaEntity entity) {
        List<FesaEntity> entities = new ArrayList<FesaEntity>(1);
        entities.add(entity);

        return getCompatibleCpus(entities);
    }

    /**
     * Get the list of compatible cpus for N entities. The lists from all the entities will be intersected.
     *
     * @return The list of compatible cpus for all the entities
     */
    public CpuSet getCompatibleCpus(List<FesaEntity> fesaEntities) {
        CpuSet result = new CpuSet();
        // Without the check, all configured CPUs are returned and nothing is marked restricted.
        if (!versionManager.isCheckCpuCompatibility()) {
            result.cpus = getCpuList();
            result.restricted = false;
            return result;
        }
        Set<String> fullCpuSet = new TreeSet<String>();
        // Reverse order means a restricted result lists CPUs in descending string order.
        Set<String> finalCpuSet = new TreeSet<String>(Collections.reverseOrder());
        boolean first = true;


        for (FesaEntity fesaEntity : fesaEntities) {
            try {
                FwkVersion fwkVersion = versionManager.getFwkVersionFromVersion(fesaEntity.getFesaVersion());
                if (fwkVersion != null) {
                    Set<String> compatibleCpus = fwkVersion.getCompatibleCpus();
                    fullCpuSet.addAll(compatibleCpus);
                    if (first) {
                        first = false;
                        // This is the first set for the final list.
                        // Put the whole list in it
                        finalCpuSet.addAll(compatibleCpus);
                    } else {
                        finalCpuSet.retainAll(compatibleCpus);
                    }

                } else {
                    // An entity without a known framework version adds nothing to either set.
                    LOGGER.warn("Unable to find a version of the FESA framework");
                }
            } catch (FesaException e) {
                LOGGER.error("Cannot retrieve compatible platforms for the entity: " + fesaEntity);
            }
        }

        //
        // If the final cpus list lacks a configured cpu, it is only an intersection.
        //
        result.restricted = !fullCpuSet.isEmpty() && !finalCpuSet.containsAll(Arrays.asList(getCpuList()));
        if (!result.restricted) {
            result.cpus = getCpuList();
        } else {
            result.cpus = finalCpuSet.toArray(new String[finalCpuSet.size()]);
        }
        return result;
    }


    /**
     * Get all the arguments which are used to build the selected document
     *
     * @param project
     *            The project root
     * @param cpu
     *            The name of the targeted cpu
     * @return A {@link String} containing the build arguments.
     */

    public static String getFullBuildArguments(File project, String cpu) throws Exception {
        File cprojectFile = new File(project, ".cproject");

        // A project without .cproject has no extra arguments.
        if (!cprojectFile.exists()) {
            return "";
        }

        Document document = XmlUtils.buildDocument(cprojectFile);
        // Matches the CDT build target named "compile <cpu>"; only the first matching node is
        // used.
        String query = "/cproject/storageModule[@moduleId='org.eclipse.cdt.make.core.buildtargets']/buildTargets/target[@name='compile " + cpu + "']/buildTarget";
        Node buildArgumentsNode = XPathAPI.selectSingleNode(document, query);

        if (buildArgumentsNode == null) {
            return "";
        } else {
            return buildArgumentsNode.getTextContent();
        }
    }

    /**
     * Retrieve the build parameters, excluding the ones already set by the build manager.
     *
     * @param project
     *            The project root
     * @param cpu
     *            The selected cpu
     *
     * @return a {@link String} containing all the other build parameters
     */

    public static String getBuildArguments(File project, String cpu) throws Exception {
        String buildArguments = getFullBuildArguments(project, cpu);
        return removeCommonMakeArguments(buildArguments, cpu);
    }

    /**
     * Retrieve the arguments after removing the CPU and parallel build arguments, which the build manager sets itself.
     */

    public static String removeCommonMakeArguments(String arguments, String cpu) {
        String cpuArgument = "CPU=" + cpu;
        String localArguments = arguments.replace(cpuArgument, "");
        // Removes -j with optional spaces and digits, from the start or after whitespace; "-j8
        // FOO=1 CPU=cpu1" with cpu1 becomes " FOO=1 ", leaving whitespace untrimmed.
        localArguments = localArguments.replaceAll("(^|\\s+)" + PARALLEL_BUILD_OPTION + "\\s*[0-9]*\\b", "");
        return localArguments;

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Records the configured thread count once, so later calls to setNumberOfThreads leave the
        // default unchanged.
        defaultNumberOfThreads = numberOfThreads;
    }

    public void setDocumentFixer(DocumentFixer documentFixer) {
        this.documentFixer = documentFixer;
    }

    public void setVersionManager(VersionManager versionManager) {
        this.versionManager = versionManager;
    }

    public void setDeployUnitRunScripts(List<String> deployUnitRunScripts) {
        this.deployUnitRunScripts = deployUnitRunScripts;
    }
}
