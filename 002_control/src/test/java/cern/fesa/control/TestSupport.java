package cern.fesa.control;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One temporary folder for all tests, with the schemas, a framework 3.0.0 (codegen stand-in, CPUs
 * cpu1 and cpu2) and the system properties the test context reads; set before the context loads.
 */
public final class TestSupport {

	public static final String FESA = "3.0.0";
	public static final File ROOT;

	static {
		try {
			ROOT = Files.createTempDirectory("fesa-core").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(ROOT)));
			new File(ROOT, "xsd").mkdirs();
			for (String name : new String[] { "design", "deploy-unit", "instantiation-unit" }) {
				for (String ext : new String[] { ".xsd", ".clx" }) {
					try (InputStream in = TestSupport.class.getResourceAsStream("/cern/fesa/model/xsd/" + name + ext)) {
						Files.copy(in, new File(ROOT, "xsd/" + name + ext).toPath());
					}
				}
			}
			File fwk = new File(ROOT, "resources/fesa-fwk");
			new File(fwk, FESA + "/bin").mkdirs();
			Files.createSymbolicLink(new File(fwk, FESA + "/bin/codegen").toPath(), new File("../stubs/bin/codegen").getCanonicalFile().toPath());
			new File(fwk, "cpu1/" + FESA).mkdirs();
			new File(fwk, "cpu2/" + FESA).mkdirs();
			System.setProperty("fesa.resources.location", new File(ROOT, "resources").getPath());
			System.setProperty("fesa.release.location", new File(ROOT, "releases").getPath());
			System.setProperty("fesa.binary.location", new File(ROOT, "binaries").getPath());
			System.setProperty("fesa.navigator.location", new File("../stubs/bin/navigator").getCanonicalPath());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestSupport() {
	}

	public static File folder(String name) {
		File folder = new File(ROOT, name);
		folder.mkdirs();
		return folder;
	}

	public static String xml(String root, String xsd, String information, String body) {
		return "<" + root + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='"
				+ new File(ROOT, "xsd/" + xsd + ".xsd").toURI() + "'><information>" + information + "</information>" + body + "</" + root + ">";
	}

	public static String designXml(String name, String fesa, String body) {
		return xml("equipment-model", "design", "<class-name>" + name + "</class-name><version>1.0.0</version><fesa-version>" + fesa + "</fesa-version>", body);
	}

	public static String deployXml(String name, String body) {
		return xml("deploy-unit", "deploy-unit", "<deploy-unit-name>" + name + "</deploy-unit-name><version>1.0.0</version><fesa-version>" + FESA + "</fesa-version>", body);
	}

	public static String instanceXml(String du, String fec, String body) {
		return xml("instantiation-unit", "instantiation-unit", "<deploy-unit-name>" + du + "</deploy-unit-name><deploy-unit-version>1.0.0</deploy-unit-version><fec-name>" + fec
				+ "</fec-name><server-name>" + du + "." + fec + "</server-name><fesa-version>" + FESA + "</fesa-version>", body);
	}

	/** ws/name/src/name.design, version 1.0.0. */
	public static FesaDocument design(File ws, String name, String body) {
		return write(new File(ws, name + "/src/" + name + ".design"), designXml(name, FESA, body));
	}

	public static FesaDocument deploy(File ws, String name, String body) {
		return write(new File(ws, name + "/src/" + name + ".deploy"), deployXml(name, body));
	}

	public static FesaDocument instance(File ws, String du, String fec, String body) {
		return write(new File(ws, du + "/src/test/" + fec + "/" + fec + ".instance"), instanceXml(du, fec, body));
	}

	/** Class headers, e.g. classes("class", "A", "B") gives two class elements of version 1.0.0. */
	public static String headers(String tag, String... names) {
		return Stream.of(names).map(n -> "<" + tag + " name='" + n + "' version='1.0.0'/>").collect(Collectors.joining());
	}

	public static FesaDocument write(File file, String content) {
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), content);
			return new FesaDocument(file);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static FesaEntity entity(String xml) throws Exception {
		return FesaEntityFactory.newFesaEntity(XmlUtils.buildDocument(xml));
	}

	public static String read(File file) throws IOException {
		return Files.readString(file.toPath());
	}

	/** The errors as text, one a line. */
	public static String text(List<FesaDocumentError> errors) {
		return errors.stream().map(Object::toString).collect(Collectors.joining("\n"));
	}

	private static void delete(File root) {
		try (Stream<Path> paths = Files.walk(root.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// left for the system to clean
		}
	}
}
