package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;

/**
 * Prepares the archive a navigator loads for an instance file, and starts the navigator on it.
 */
public interface NavigatorManager {

	File prepare(FesaDocument fesaDocument) throws FesaException;

	void launch(FesaDocument fesaDocument) throws FesaException;
}
