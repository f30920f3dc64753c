/*
 * Locates a FESA class's generated XML view files and collects names and elements from the classes
 * a design associates with or composes. getView turns a class header and a ViewType into a file
 * path, preferring a workspace copy of the class over a released one. The getAssociated and
 * getComposed methods each resolve every referenced class header through ClassProjectLocator, read
 * it as a DesignClass and merge one kind of data into a sorted set or list. All are static, keep
 * no state between calls, and throw FesaXmlException carrying the header's root element when a
 * referenced class cannot be found.
 */
package cern.fesa.control.finder;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Stateless holder of static lookups; every method resolves classes afresh on each call.
 */
public class ClassViewsFinder {

    /**
     * View file suffixes appended to the class name, so class Foo's inherited view is
     * FooInheritedView.xml.
     */
    private static final String INHERITED_VIEW = "InheritedView.xml";
    private static final String COMPOSED_VIEW = "ComposedView.xml";
    private static final String ASSOCIATED_VIEW = "AssociatedView.xml";
    private static final String SCHEDULING_VIEW = "SchedulingView.xml";
    private static final String CONSTANTS_VIEW = "ConstantsView.xml";

    /**
     * Path under a local class project where generated views live, e.g. "/generated/xml/" on a
     * system whose separator is "/".
     */
    private static final String LOCAL_VIEW_LOCATION = File.separator + "generated" + File.separator + "xml" + File.separator;

    /**
     * Appended to every not-found message to tell the user how to resolve the missing class.
     */
    private static final String HELP = "Check if class is either released or locally synchronized with proper version";

    /**
     * Builds but does not open the view file path for the class named in the header. For Foo and
     * INHERITED the local result is workspace/Foo/generated/xml/FooInheritedView.xml, and the
     * released result is releaseLocation/Foo/<version>/FooInheritedView.xml.
     */
    public static File getView(File workspace, Header header, ViewType viewType) throws FesaException {

        Version classVersion = header.getVersion();
        String className = header.getName();
        String fileName = className;
        // Picks the suffix for the requested view; the file name is always the class name followed
        // by that suffix.
        switch (viewType) {
        case SCHEDULING:
            fileName += SCHEDULING_VIEW;
            break;
        case INHERITED:
            fileName += INHERITED_VIEW;
            break;
        case COMPOSED:
            fileName += COMPOSED_VIEW;
            break;
        case ASSOCIATED:
            fileName += ASSOCIATED_VIEW;
            break;
        case CONSTANTS:
            fileName += CONSTANTS_VIEW;
        default:
            break;
        }

        File external = null;
        // Both lookups run before either result is tested, so the released class is searched even
        // when a local copy exists.
        FesaDocument localDoc = ClassProjectLocator.getLocalClass(workspace, className, classVersion);
        FesaDocument releasedDoc = ClassProjectLocator.getReleasedClass(className, classVersion);
        
        // A local class wins over a released one of the same name and version.
        if (localDoc != null) {
        	external = new File(workspace, className + LOCAL_VIEW_LOCATION + fileName);
	} else if (releasedDoc != null) {    	    
            // The release root comes from the ReleaseManager service, with the class name and
            // version string as subfolders beneath it.
            File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
            external = new File(releaseLocation,  className + File.separator + classVersion + File.separator + fileName);
        }else {
            // Neither copy exists, so the header's root element is attached to the error to point
            // at the offending reference.
            throw new FesaXmlException("Class " + className + " v" + classVersion + " not found. " + HELP, header.getHeaderRoot());
        }

        return external;
    }

    /**
     * Merges the subscribable properties of every associated class into one sorted set; names are
     * not prefixed with the class name, so identical property names from two classes collapse into
     * one entry. No associations gives an empty set.
     */
    public static SortedSet<String> getAssociatedClassProps(DesignClass design, File workspaceRoot) throws FesaException {

        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;

        List<DesignClassHeader> associations = design.getAssociations();
        SortedSet<String> associatedClassProps = new TreeSet<>();

        for (DesignClassHeader associatedHeader : associations) {
            // Each association is looked up by name and version in the workspace root.
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
            if (associatedDoc!= null) {
                associatedDesign = (DesignClass) associatedDoc.read();
                associatedClassProps.addAll(associatedDesign.getSubscribableProperties());
            } else {
                // The first missing class aborts the whole loop, so callers never get a partial
                // result.
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }
        return associatedClassProps;
    }

    /**
     * Collects the custom constant names of every associated class as ClassName::constant, e.g. a
     * constant MAX in class Other becomes Other::MAX. The TreeSet sorts the result and drops
     * duplicates.
     */
    public static SortedSet<String> getAssociatedClassConstantNames(DesignClass design, File workspaceRoot) throws FesaException {
        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;

        List<DesignClassHeader> associations = design.getAssociations();
        SortedSet<String> associatedClassConstants = new TreeSet<>();

        for (DesignClassHeader associatedHeader : associations) {
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
            if (associatedDoc != null) {
                associatedDesign = (DesignClass) associatedDoc.read();
                // The prefix comes from the name inside the read design, not from the association
                // header.
                final String associatedClassName = associatedDesign.getName();
                associatedDesign.getCustomConstantNames().forEach(constName -> associatedClassConstants.add(associatedClassName.concat("::" + constName)));
            } else {
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }

        return associatedClassConstants;
    }

    /**
     * Same walk as the constants lookup, collecting state enum names qualified as
     * ClassName::enumName.
     */
    public static SortedSet<String> getAssociatedClassStateEnumNames(DesignClass design, File workspaceRoot) throws FesaException {
        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;

        List<DesignClassHeader> associations = design.getAssociations();
        SortedSet<String> associatedClassStateEnumNames = new TreeSet<>();

        for (DesignClassHeader associatedHeader : associations) {
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
            if (associatedDoc != null) {
                associatedDesign = (DesignClass) associatedDoc.read();
                final String associatedClassName = associatedDesign.getName();
                associatedDesign.getStateEnumNames().forEach(stateEnumName -> associatedClassStateEnumNames.add(associatedClassName.concat("::" + stateEnumName)));
            } else {
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }

        return associatedClassStateEnumNames;
    }


    /**
     * Puts both ordinary and bit enum names into one sorted set, each qualified as
     * ClassName::name, so the caller cannot tell the two kinds apart.
     */
    public static SortedSet<String> getAssociatedClassEnumNames(DesignClass design, File workspaceRoot) throws FesaException {
        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;

        List<DesignClassHeader> associations = design.getAssociations();
        SortedSet<String> associatedClassEnumNames = new TreeSet<>();

        for (DesignClassHeader associatedHeader : associations) {
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
            if (associatedDoc != null) {
                associatedDesign = (DesignClass) associatedDoc.read();
                final String associatedClassName = associatedDesign.getName();
                associatedDesign.getEnumNames().forEach(enumName -> associatedClassEnumNames.add(associatedClassName.concat("::" + enumName)));
                associatedDesign.getBitEnumNames().forEach(bitEnumName -> associatedClassEnumNames.add(associatedClassName.concat("::" + bitEnumName)));
            } else {
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }

        return associatedClassEnumNames;
    }


    /**
     * Same walk again, collecting struct names qualified as ClassName::structName.
     */
    public static SortedSet<String> getAssociatedClassStructNames(DesignClass design, File workspaceRoot) throws FesaException {
        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;

        List<DesignClassHeader> associations = design.getAssociations();
        SortedSet<String> associatedClassStructNames = new TreeSet<>();

        for (DesignClassHeader associatedHeader : associations) {
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
            if (associatedDoc != null) {
                associatedDesign = (DesignClass) associatedDoc.read();
                final String associatedClassName = associatedDesign.getName();
                associatedDesign.getStructNames().forEach(structName -> associatedClassStructNames.add(associatedClassName.concat("::" + structName)));
            } else {
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }

        return associatedClassStructNames;
    }

    /**
     * Returns DOM elements rather than names, in association order and with duplicates kept, since
     * a list is used instead of a set.
     */
    public static List<Element> getAssociatedClassCustomTypeElements(DesignClass design, File workspaceRoot) throws FesaException {
        FesaDocument associatedDoc = null;
        DesignClass associatedDesign = null;

        List<DesignClassHeader> associations = design.getAssociations();
        List<Element> associatedClassCustomTypes = new ArrayList<>();

        for (DesignClassHeader associatedHeader : associations) {
            associatedDoc = ClassProjectLocator.getClass(workspaceRoot, associatedHeader.getName(), associatedHeader.getVersion());
            if (associatedDoc != null) {
                associatedDesign = (DesignClass) associatedDoc.read();
                final String associatedClassName = associatedDesign.getName();
                // Rewrites each element's name attribute in place, so a type named Mode in class
                // Other becomes Other::Mode inside the read document itself.
                associatedDesign.getCustomTypeElements().forEach(customTypeElement -> customTypeElement.setAttribute("name", associatedClassName.concat("::" + customTypeElement.getAttribute("name"))));
                // The elements added come from a second getCustomTypeElements call made after the
                // renaming step.
                associatedClassCustomTypes.addAll(associatedDesign.getCustomTypeElements());
            } else {
                throw new FesaXmlException("Class " + associatedHeader.getName() + " v" + associatedHeader.getVersion() + " not found. " + HELP, associatedHeader.getHeaderRoot());
            }
        }
        return associatedClassCustomTypes;
    }

    /**
     * Reuses the custom type walk and keeps only elements whose tag is "constant", so their names
     * are already qualified with the owning class.
     */
    public static List<Element> getAssociatedClassConstantElements(DesignClass design, File workspaceRoot) throws FesaException {
        return getAssociatedClassCustomTypeElements(design, workspaceRoot).stream().filter(element -> element.getTagName().equals("constant")).collect(Collectors.toList());
    }

    /**
     * Mirrors getAssociatedClassProps but follows the design's compositions; property names are
     * merged unqualified into a sorted set.
     */
    public static SortedSet<String> getComposedClassProps(DesignClass design, File workspaceRoot) throws FesaException {
        FesaDocument composedDoc = null;
        DesignClass composedDesign = null;

        List<DesignClassHeader> compositions = design.getCompositions();
        SortedSet<String> composedClassProps = new TreeSet<>();

        for (DesignClassHeader composedHeader : compositions) {
            composedDoc = ClassProjectLocator.getClass(workspaceRoot, composedHeader.getName(), composedHeader.getVersion());
            if (composedDoc!= null) {
                composedDesign = (DesignClass) composedDoc.read();
                composedClassProps.addAll(composedDesign.getSubscribableProperties());
            } else {
                // A missing composed class fails the whole call just as a missing associated class
                // does.
                throw new FesaXmlException("Class " + composedHeader.getName() + " v" + composedHeader.getVersion() + " not found. " + HELP, composedHeader.getHeaderRoot());
            }
        }
        return composedClassProps;
    }

    /**
     * Selects which generated view file getView resolves; each constant maps to one file suffix.
     */
    public enum ViewType {
        SCHEDULING,
        INHERITED,
        COMPOSED,
        ASSOCIATED,
        CONSTANTS;
    }
}
