/*
 * Gives the lab tests a fixed base folder under target, the system properties the lab context
 * reads, and helpers that write small FESA documents to disk. The static block runs the first time
 * the class is touched, so a test that reads BASE or calls a helper sets the navigator, TNS and
 * resources locations before any Spring context is loaded through ServiceLocator. newWorkspace
 * makes a clean folder holding the schemas, and design and instance then write XML whose relative
 * schema locations point back up to that folder. setReleaseEnvironment switches the release
 * manager by name.
 */
package cern.fesa.control;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Shared set-up of the lab tests: the system properties the lab context reads (set before it is
 * loaded, once per run) and small documents in a workspace folder (schemas copied beside them).
 */
public final class LabTestSupport {

	/** Folder of this run's files. */
	public static final File BASE = new File("target/lab-tests").getAbsoluteFile();

	static {
		// The "(FESA_VERSION)" token stays in the path; the navigator test puts its executable at
		// fex/7.0.0/fex, which is this path with the version in place of the token.
		System.setProperty("fesa.navigator.location", new File(BASE, "fex/(FESA_VERSION)/fex").getPath());
		System.setProperty("fesa.oracle.tns_admin", new File(BASE, "tns").getPath());
		System.setProperty("fesa.resources.location", new File(BASE, "fesa").getPath());
	}

	private LabTestSupport() {
	}

	/**
	 * A new empty workspace holding the three schemas and their CLX rules.
	 */
	public static File newWorkspace(String name) throws IOException {
		File workspace = new File(BASE, name);
		if (workspace.exists()) {
			// Walking in reverse order lists children before their parent folder, so each folder
			// is already empty when File.delete reaches it and the files of an earlier run are
			// gone.
			try (var paths = Files.walk(workspace.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		workspace.mkdirs();
		// Three schemas times two extensions gives six files at the workspace root, the folder
		// that the relative schema locations written by design and instance lead back to.
		for (String schema : new String[] { "design", "deploy-unit", "instantiation-unit" }) {
			for (String extension : new String[] { ".xsd", ".clx" }) {
				try (InputStream in = LabTestSupport.class.getResourceAsStream("/cern/fesa/model/xsd/" + schema + extension)) {
					Files.copy(in, new File(workspace, schema + extension).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return workspace;
	}

	public static FesaDocument write(File file, String xml) throws IOException {
		// Creating the parent folders lets callers name nested project paths such as
		// du/src/test/fec directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new FesaDocument(file);
	}

	/** Writes workspace/cls/src/cls.design. */
	public static FesaDocument design(File workspace, String cls, String fesaVersion, String body) throws IOException {
		// From cls/src, two levels up is the workspace root where design.xsd was copied; the class
		// version is always 1.0.0 and only the FESA version varies.
		return write(new File(workspace, cls + "/src/" + cls + ".design"), "<equipment-model xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"../../design.xsd\">\n<information><class-name>" + cls
				+ "</class-name><version>1.0.0</version><fesa-version>" + fesaVersion + "</fesa-version></information>\n"
				+ body + "\n</equipment-model>\n");
	}

	/** Writes workspace/du/src/test/fec/fec.instance with one class element holding body. */
	public static FesaDocument instance(File workspace, String du, String fec, String cls, String fesaVersion, String body)
			throws IOException {
		// From du/src/test/fec, four levels up is the workspace root. The server name is du +
		// "_M." + fec, so DU and fec1 give DU_M.fec1.
		return write(new File(workspace, du + "/src/test/" + fec + "/" + fec + ".instance"),
				"<instantiation-unit xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
						+ " xsi:noNamespaceSchemaLocation=\"../../../../instantiation-unit.xsd\">\n<information><deploy-unit-name>" + du
						+ "</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version><fec-name>" + fec
						+ "</fec-name><server-name>" + du + "_M." + fec + "</server-name><fesa-version>" + fesaVersion
						+ "</fesa-version></information>\n<classes><class name=\"" + cls + "\">\n" + body
						+ "\n</class></classes>\n</instantiation-unit>\n");
	}

	/** Makes the release environment with that name the current one. */
	public static void setReleaseEnvironment(String name) {
		ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
		for (ReleaseEnvironment environment : releaseManager.getReleaseEnvironments()) {
			// Each environment with a matching name is made current in turn, so among duplicates
			// the last one wins; with no match the current environment stays as it was.
			if (environment.getName().equals(name)) {
				releaseManager.setCurrentReleaseEnvironment(environment);
			}
		}
	}
}
