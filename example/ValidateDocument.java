import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;

import java.util.List;

/**
 * Example: validates the FESA document given on the command line with the lab's rules (the lab
 * Spring context is loaded through ServiceLocator) and prints its errors.
 */
public class ValidateDocument {

	public static void main(String[] args) {
		List<FesaDocumentError> errors = new Validator().validate(new FesaDocument(args[0]), false);
		for (FesaDocumentError error : errors) {
			System.out.println(error);
		}
		System.out.println(errors.size() + " problem(s) in " + args[0]);
		System.exit(Validator.containsError(errors) ? 1 : 0);
	}
}
