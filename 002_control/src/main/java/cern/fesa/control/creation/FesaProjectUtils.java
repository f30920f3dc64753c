package cern.fesa.control.creation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.Set;

/**
 * Helpers on the layout of FESA projects.
 */
public class FesaProjectUtils {

	/**
	 * The FEC folders of a deploy unit: the folders under {@code <project>/src/test}, sorted by
	 * name; empty when there are none.
	 */
	public static Set<File> getFecFolders(FesaDocument fesaDocument) {
		return FileUtils.listDirectories(new File(fesaDocument.getProjectPath(), "src" + File.separator + "test"));
	}
}
