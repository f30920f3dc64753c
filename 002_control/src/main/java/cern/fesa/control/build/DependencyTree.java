package cern.fesa.control.build;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A dependency tree structure (in fact a graph) is used to compute a flat list of dependencies which are then sorted.
 *
 */

public class DependencyTree {

    /**
     * A fesa dependency is a link between a FESA document and a class header
     *
     */

    private static class FesaDependency implements Comparable<FesaDependency> {
        /**
         * Ordering uses only the class header, so within one depth a second dependency with an
         * equal header is dropped and the first document kept.
         */
        public DesignClassHeader classHeader;
        public FesaDocument document;

        @Override
        public int compareTo(FesaDependency o) {
            return this.classHeader.compareTo(o.classHeader);
        }

        @Override
        public String toString() {
            return classHeader.toString();
        }
    }

    /**
     * A map whose key is the depth in the dependency tree and a list of FESA dependencies
     */

    private Map<Integer, Set<FesaDependency>> dependenciesByDepth = new TreeMap<Integer, Set<FesaDependency>>();

    /**
     * A sorted list of documents which are dependencies of the current document, followed by the document itself.
     */

    private Set<FesaDocument> sortedProcessedDocuments = new LinkedHashSet<FesaDocument>();

    /**
     * A sorted and unique list of dependencies
     */

    private Set<DesignClassHeader> sortedDependencies = new LinkedHashSet<DesignClassHeader>();

    /**
     * The document which has served as the basis to create the dependency tree
     */

    private FesaDocument document;

    /**
     * Create a dependency tree from a FESA document
     */

    public DependencyTree(FesaDocument document) throws FesaException {
        this.document = document;
        // The root starts at level 1 and is not itself stored by depth; it is appended last in
        // createSortedDependencies.
        buildDependencyTree(document, 1);
        createSortedDependencies();
    }

    /**
     * Get the document from which the tree has been created
     *
     * @return An instance on FesaDocument
     */

    public FesaDocument getDocument() {
        return document;
    }

    public Set<FesaDocument> getSortedProcessedDocuments() {
        return sortedProcessedDocuments;
    }

    public Set<DesignClassHeader> getSortedDependencies() {
        return sortedDependencies;
    }

    public List<DesignClassHeader> getSortedDependenciesAsList() {
        return new ArrayList<DesignClassHeader>(sortedDependencies);
    }

    /**
     * Create a sorted dependencies list, deepest dependencies first
     */

    private void createSortedDependencies() {
        List<Integer> depths = new ArrayList<Integer>(dependenciesByDepth.keySet());
        // Deepest depths first; since the sets are insertion-ordered, a class found at several
        // depths keeps its deepest position.
        for (int i = depths.size() - 1; i >= 0; i--) {
            Set<FesaDependency> dependencies = dependenciesByDepth.get(depths.get(i));

            dependencies.forEach((dep) -> {
                sortedDependencies.add(dep.classHeader);
            });

            dependencies.forEach((dep) -> {
                sortedProcessedDocuments.add(dep.document);
            });
        }
        // The root document always comes after all its dependencies.
        this.sortedProcessedDocuments.add(this.document);
    }

    /**
     * Build a dependency tree starting from a document, recursively
     */

    private void buildDependencyTree(FesaDocument currentDocument, int level) throws FesaException {
        FesaEntity entity = currentDocument.read();
        List<DesignClassHeader> dependencies;

        if (entity instanceof DesignClass) {
            // Relationships are followed whatever the FESA version of the class.
            dependencies = ((DesignClass) entity).getRelationships();
        } else if (entity instanceof DeployUnit) {
            dependencies = ((DeployUnit) entity).getClasses();
        } else {
            throw new FesaException("Expected document " + currentDocument.getName() + " to be a class design or a deploy unit");
        }

        for (DesignClassHeader dependency : dependencies) {
            // Lookup is relative to the parent folder of the current project.
            FesaDocument childDocument = ClassProjectLocator.getClass(currentDocument.getProjectPath().getParentFile(), dependency.getName(), dependency.getVersion());
            addDependencyForDepth(level, dependency, childDocument);
            if (childDocument == null) {
                throw new FesaException("Unable to find local or released class: " + dependency.getName() + " " + dependency.getVersion());
            }
            // Visited documents are not tracked, so a shared dependency is walked once per path;
            // duplicates collapse in the sets.
            buildDependencyTree(childDocument, level + 1);
        }
    }

    /**
     * Helper method which add a new dependency for a given depth in the tree
     *
     * @param level
     *            The depth in the current dependency tree
     * @param dependency
     *            The design class which is a dependency
     * @param depDocument
     *            The associated document
     */

    private void addDependencyForDepth(int level, DesignClassHeader dependency, FesaDocument depDocument) {
        Set<FesaDependency> dependencies = dependenciesByDepth.get(level);

        if (dependencies == null) {
            dependencies = new TreeSet<FesaDependency>();
            dependenciesByDepth.put(level, dependencies);
        }

        FesaDependency fesaDep = new FesaDependency();
        fesaDep.classHeader = dependency;
        fesaDep.document = depDocument;

        dependencies.add(fesaDep);
    }

}
