/*
 * Validates a FESA document in three stages and gathers every problem found into one list of
 * FesaDocumentError. A Xerces DOMParser first parses the file with schema validation and XInclude
 * on, using the shared FesaGrammarPool, while FesaHandler collects what the parser reports. The
 * resulting DOM becomes a FesaEntity whose schema file and FESA version select CLX validators from
 * the same pool, and their findings are mapped to document errors. Last, a JavaValidator service
 * gets the entity, the fix flag and the error list, and a true result makes the entity be written
 * back.
 */
package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.control.validation.internal.FesaHandler;
import cern.fesa.control.validation.internal.JavaValidator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xdv.clx.base.ClxValidationError;
import org.xdv.clx.base.ClxValidator;

/**
 * This class performs the validation of a FESA XML document according to the FESA XML schema and given rules.
 */
public class Validator {
	
	private static final Logger LOGGER =  LoggerFactory.getLogger(Validator.class);

	/**
     * Validate the XML against FESA schema and fix rules compliance.
     * @param attemptToFix if true tries to fix the entity following the validation rules (if possible)
     * @return list of errors 
     */
	public List<FesaDocumentError> validate(FesaDocument fesaDocument, boolean attemptToFix) {
		LOGGER.debug("Validating {}", fesaDocument.getName());
		// Every stage appends here; an exception adds one FATAL entry after whatever was already
		// collected, so callers always get a list, not an exception.
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			DOMParser parser = new DOMParser();
			// Enables validation plus XML Schema checking; honour-all-schemaLocations makes the
			// parser load every schemaLocation given for a namespace, not only the first.
			parser.setFeature("http://xml.org/sax/features/validation", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			parser.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", true);
			// XInclude is resolved, but included content gets no added xml:base or xml:lang
			// attributes.
			parser.setFeature("http://apache.org/xml/features/xinclude", true);
			parser.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
			parser.setFeature("http://apache.org/xml/features/xinclude/fixup-language", false);
			// Deferred expansion is off so the whole DOM is built during parsing, ready for the
			// CLX pass and XPath mapping.
			parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			// The singleton pool lets schemas be cached between runs and later also supplies the
			// CLX validators.
			parser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", FesaGrammarPool.getInstance());
			
			// The handler collects reported problems during parsing; they are only read after
			// parse returns.
			FesaHandler handler = new FesaHandler(fesaDocument, parser);
			parser.setErrorHandler(handler);
			
			String uri = fesaDocument.toURI().toString();
			InputStream inputStream = new FileInputStream(fesaDocument);
			// The file URI is both system ID and base, so relative schema locations and XInclude
			// hrefs resolve from the document's own folder.
			XMLInputSource inputSource = new XMLInputSource("", uri, uri, inputStream, "UTF-8");					
			// If parsing throws, the CLX and rule stages are skipped and the matching catch below
			// records one FATAL error.
			parser.parse(inputSource);
			
			errors.addAll(handler.getErrors());

			Document doc =  parser.getDocument();
			FesaEntity fesaEntity = FesaEntityFactory.newFesaEntity(doc);
			
			File xsd = fesaEntity.getSchema();
			Version fesaVersion = fesaEntity.getFesaVersion();
			
			// The validator set depends on both the schema file and the FESA version declared by
			// the entity.
			List<ClxValidator> clxValidators = FesaGrammarPool.getInstance().getClxValidators(xsd, fesaVersion);
			for (ClxValidator v : clxValidators) {
				Collection<ClxValidationError> clxErrors = v.validateDeep(doc);
				for (ClxValidationError err : clxErrors) {
					// CLX gives no line or column, so both are -1 and the location is only the
					// XPath of the offending node.
					errors.add(new FesaDocumentError(errorLevel(err.getLevel()), err.getMessage(), -1, -1, XmlUtils.xPathFromNode((Node) err.getNode())));
				}
			}
			
			// The list is passed in so the Java rules add to the same results; saving happens only
			// when every earlier stage ran without throwing.
			if (ServiceLocator.getService(JavaValidator.class).validate(fesaDocument.getProjectPath(), fesaEntity, attemptToFix, errors)) {
				fesaDocument.write(fesaEntity);
			}			
		} catch (FesaXmlException e) {
			errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), e.getLineNumber(), e.getColumnNumber(), XmlUtils.xPathFromNode(e.getErrorNode())));
		} catch (XMLParseException e) {
			// A parse exception has a position but no DOM node, so the XPath is null.
			errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), e.getLineNumber(), e.getColumnNumber(), null));
		} catch (Exception e) {
			// Any other failure is recorded with no position at all.
			errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), -1, -1, null));
		}

        return errors;
	}
	
    /**
     * Stops at the first ERROR or FATAL entry; INFO and WARNING are ignored and an empty list
     * gives false.
     */
    public static boolean containsError(List<FesaDocumentError> errors) {
        for (FesaDocumentError error : errors) {
            switch (error.level) {
            case ERROR:
            case FATAL:
                return true;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * ERROR and FATAL both go to the error log; any other level is not logged.
     */
    public static void printErrors(List<FesaDocumentError> errors) {
        for (FesaDocumentError error : errors) {
            switch (error.level) {
            case INFO:
                LOGGER.info(error.toString());
                break;
            case WARNING:
                LOGGER.warn(error.toString());
                break;
            case ERROR:
            case FATAL:
                LOGGER.error(error.toString());
                break;
            default:
                break;
            }
        }
    }

    // CLX level 2 is a warning, anything else is treated as an error
    private FesaDocumentError.ErrorLevel errorLevel(int clxLevel) {
        // For example level 2 maps to WARNING, while 1 or 3 map to ERROR.
        if (clxLevel == 2) {
            return FesaDocumentError.ErrorLevel.WARNING;
        }
        return FesaDocumentError.ErrorLevel.ERROR;
    }	
}
