/*
 * Checks that constant and custom-type references in a design class name custom types the class
 * may use. The allowed names are the class's own custom types plus those of associated classes
 * found under the project's parent directory. constant-name-ref on items, fields and custom types
 * and data-type-name-ref on items and fields are all matched against that one name list, and each
 * unknown name gives one ERROR pointing at the attribute. Other entity kinds yield an empty list,
 * and fix changes nothing.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public class CustomTypeRefRule implements ValidationRule {

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
        try {                    
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;

                // The parent of projectPath is the workspace root searched for associated classes.
                List<String> possibleCustomTypesRef = getPossibleCustomTypes(design, projectPath.getParentFile());
                
                List<Element> constantRefItems = design.getConstantRefItemElements();
                // All five reference kinds are checked against the same list and their errors are
                // appended in this order.
                errors.addAll(checkConstantRefValidity(constantRefItems, possibleCustomTypesRef));
                List<Element> constantRefFields = design.getConstantRefFieldElements();
                errors.addAll(checkConstantRefValidity(constantRefFields, possibleCustomTypesRef));
                List<Element> constantRefCustomTypes = design.getConstantRefCustomTypeElements();
                errors.addAll(checkConstantRefValidity(constantRefCustomTypes, possibleCustomTypesRef));
                
                List<Element> enumAndStructItemRefs = design.getCustomTypeRefItemElements();
                errors.addAll(checkEnumAndStructRefValidity(enumAndStructItemRefs, possibleCustomTypesRef));
                List<Element> enumAndStructFieldRefs = design.getCustomTypeRefFieldElements();
                errors.addAll(checkEnumAndStructRefValidity(enumAndStructFieldRefs, possibleCustomTypesRef));
            }
            return errors;
        }
        catch (Exception e) {
            // Any failure, including in the finder, is wrapped so the caller gets an unchecked
            // exception, not a partial list.
            throw new RuntimeException("Could not execute CustomTypeRefRule", e);
        }
    }
    
    /**
     * Matching is exact and case-sensitive; each element whose name is absent yields its own
     * error, so a name used twice is reported twice.
     */
    public List<FesaDocumentError> checkConstantRefValidity(List<Element> constantRefs, List<String> possibleCustomTypesRef) throws FesaException {
        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
        for (Element constantRef : constantRefs) {
            String constantRefName = constantRef.getAttribute("constant-name-ref");
            if (!possibleCustomTypesRef.contains(constantRefName)) {
                errors.add(buildErrorInvalidConstantRef(constantRef));
            }
        }
        return errors;
    }
    
    /**
     * Same check as for constants, but on data-type-name-ref.
     */
    public  List<FesaDocumentError> checkEnumAndStructRefValidity(List<Element> enumAndStructRefs, List<String> possibleCustomTypesRef) throws FesaException {
        List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
        for (Element enumAndStructRef : enumAndStructRefs) {
            String customTypeRefName = enumAndStructRef.getAttribute("data-type-name-ref");
            if (!possibleCustomTypesRef.contains(customTypeRefName)) {
                errors.add(buildErrorInvalidCustomTypeRef(enumAndStructRef));
            }
        }
        return errors;
    }
    
    /**
     * A name defined both locally and in an associated class appears twice, which does not affect
     * the contains checks.
     */
    private static List<String> getPossibleCustomTypes(DesignClass design, File workspaceRoot) throws FesaException {
        List<String> customTypes = new ArrayList<String> ();
        customTypes.addAll(design.getCustomTypeNames());
        customTypes.addAll(ClassViewsFinder.getAssociatedClassCustomTypeElements(design, workspaceRoot).stream().map(p->p.getAttribute("name")).collect(Collectors.toList()));
        return customTypes;
    }

    private FesaDocumentError buildErrorInvalidCustomTypeRef(Element customTypeRef) {
        String message = "The custom type '" + customTypeRef.getAttribute("data-type-name-ref") + "' does not exist. Only custom types defined in the class design or associated classes are allowed";
        // The XPath targets the attribute node, so the error points at the reference itself rather
        // than its element.
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(customTypeRef.getAttributeNode("data-type-name-ref")));
    }
    
    private FesaDocumentError buildErrorInvalidConstantRef(Element constantRef) {
        String message = "The constant '" + constantRef.getAttribute("constant-name-ref") + "' does not exist. Only constants defined in the class design or associated classes are allowed";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(constantRef.getAttributeNode("constant-name-ref")));
    }
    
    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }

}
