// Stand-in for the framework's code generator, which no registry serves. Run by the script "codegen"
// beside it (JDK source launcher, no class path needed).
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * codegen [--local] &lt;document&gt; &lt;project folder&gt;
 * </pre>
 * Synchronizes a class design (.design) or deploy unit (.deploy): replaces &lt;project&gt;/generated with
 * &lt;name&gt;.gen (a summary of the document: one line per property, action, custom type, field,
 * relationship or class) and, for a design, the views xml/&lt;Class&gt;{Scheduling,Inherited,Composed,
 * Associated,Constants}View.xml; then writes &lt;project&gt;/Makefile. Its default target "all" needs
 * the make variable CPU and writes build/$(CPU)/&lt;name&gt;; unless SKIP_CODEGEN_SYNC_CHECK=1 it fails
 * when the document is newer than generated/&lt;name&gt;.gen; with CLASS_DEPS=LOCAL (the default with
 * --local, else PRO) it fails unless each class it depends on (a design's compositions from FESA
 * 2.3.0 on, else all its relationships; a deploy unit's classes) was built for that CPU in the
 * sibling project ../&lt;Class&gt;. Target "clean" removes build/.
 * <pre>
 * codegen --subsets &lt;document&gt; &lt;project folder&gt;
 * </pre>
 * Writes one document per subset (interface/subset-interfaces/subset) of the class: for a design,
 * &lt;project&gt;/subset/&lt;subset&gt;.subset (the design named after the subset, without its subset list);
 * for a deploy unit, &lt;project&gt;/subset/&lt;subset&gt;.deploysubset, and for an instance,
 * &lt;instance folder&gt;/subset/&lt;subset&gt;.instancesubset (the document with its last class, whose design
 * is ../&lt;Class&gt;/src/&lt;Class&gt;.design, renamed to the subset; an instance's deploy unit is
 * &lt;project&gt;/src/&lt;deploy unit&gt;.deploy). Earlier subset documents of that folder are removed first.
 * <p>
 * Exit status 0 when done, 1 on a failure (message on standard error), 2 on a wrong command line.
 */
public class Codegen {

	private static final String[] VIEWS = { "Scheduling", "Inherited", "Composed", "Associated", "Constants" };

	public static void main(String[] args) {
		boolean local = false;
		boolean subsets = false;
		List<String> files = new ArrayList<String>();
		for (String arg : args) {
			if (arg.equals("--local")) {
				local = true;
			} else if (arg.equals("--subsets")) {
				subsets = true;
			} else {
				files.add(arg);
			}
		}
		if (files.size() != 2) {
			System.err.println("usage: codegen [--local] <document> <project folder> | codegen --subsets <document> <project folder>");
			System.exit(2);
		}
		try {
			File document = new File(files.get(0)).getAbsoluteFile();
			File project = new File(files.get(1)).getAbsoluteFile();
			if (subsets) {
				generateSubsets(document, project);
			} else {
				synchronize(document, project, local);
			}
		} catch (Exception e) {
			System.err.println("codegen: " + e.getMessage());
			System.exit(1);
		}
	}

	// ---- synchronization

	private static void synchronize(File documentFile, File project, boolean local) throws Exception {
		Document document = read(documentFile);
		String root = document.getDocumentElement().getTagName();
		String name;
		List<String> summary = new ArrayList<String>();
		List<String> dependencies = new ArrayList<String>();
		if (root.equals("equipment-model")) {
			name = information(document, "class-name");
			summary.add("class " + name + " " + information(document, "version") + " fesa " + information(document, "fesa-version"));
			for (Element e : select(document, "/equipment-model/interface/setting/* | /equipment-model/interface/acquisition/* | /equipment-model/interface/command/*")) {
				summary.add("property " + ((Element) e.getParentNode()).getTagName() + " " + e.getAttribute("name"));
			}
			for (Element e : select(document, "/equipment-model/actions/*")) {
				summary.add("action " + e.getTagName() + " " + e.getAttribute("name"));
			}
			for (Element e : select(document, "/equipment-model/custom-types/*")) {
				summary.add("custom-type " + e.getTagName() + " " + e.getAttribute("name"));
			}
			for (Element e : select(document, "/equipment-model/data/*/*/field")) {
				summary.add("field " + e.getAttribute("name"));
			}
			for (Element e : select(document, "/equipment-model/relationships/*")) {
				summary.add(e.getTagName() + " " + e.getAttribute("name") + " " + e.getAttribute("version"));
			}
			String[] fesa = information(document, "fesa-version").split("\\D+");
			boolean compositionsOnly = Integer.parseInt(fesa[0]) * 1000 + Integer.parseInt(fesa[1]) >= 2003;
			for (Element e : select(document, "/equipment-model/relationships/" + (compositionsOnly ? "composition" : "*"))) {
				dependencies.add(e.getAttribute("name") + "/" + e.getAttribute("version"));
			}
		} else if (root.equals("deploy-unit")) {
			name = information(document, "deploy-unit-name");
			summary.add("deploy-unit " + name + " " + information(document, "version") + " fesa " + information(document, "fesa-version"));
			for (Element e : select(document, "/deploy-unit/classes/class")) {
				summary.add("class " + e.getAttribute("name") + " " + e.getAttribute("version"));
				dependencies.add(e.getAttribute("name") + "/" + e.getAttribute("version"));
			}
		} else {
			throw new IOException(documentFile + " is not a class design or deploy unit: nothing to generate");
		}

		File generated = new File(project, "generated");
		delete(generated);
		new File(generated, "xml").mkdirs();
		write(new File(generated, name + ".gen"), String.join("\n", summary) + "\n");
		if (root.equals("equipment-model")) {
			String[] viewContents = { "/equipment-model/actions/* | /equipment-model/events/*",
					"/equipment-model/interface/setting/* | /equipment-model/interface/acquisition/* | /equipment-model/interface/command/*",
					"/equipment-model/relationships/composition", "/equipment-model/relationships/association",
					"/equipment-model/custom-types/constant" };
			for (int i = 0; i < VIEWS.length; i++) {
				Document view = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element viewRoot = view.createElement(VIEWS[i].toLowerCase() + "-view");
				viewRoot.setAttribute("class", name);
				viewRoot.setAttribute("version", information(document, "version"));
				view.appendChild(viewRoot);
				for (Element e : select(document, viewContents[i])) {
					viewRoot.appendChild(view.importNode(e, true));
				}
				write(new File(generated, "xml" + File.separator + name + VIEWS[i] + "View.xml"), view);
			}
		}

		String makefile = "# Written by codegen from " + documentFile + "; synchronize again rather than edit.\n"
				+ "NAME = " + name + "\n"
				+ "VERSION = " + information(document, "version") + "\n"
				+ "DOCUMENT = " + documentFile + "\n"
				+ "CLASS_DEPS ?= " + (local ? "LOCAL" : "PRO") + "\n"
				+ "DEPENDENCIES = " + String.join(" ", dependencies) + "\n"
				+ "\n"
				+ ".PHONY: all clean\n"
				+ "\n"
				+ "all:\n"
				+ "\t@test -n \"$(CPU)\" || { echo \"CPU is not set\" >&2; exit 1; }\n"
				+ "\t@test \"$(SKIP_CODEGEN_SYNC_CHECK)\" = 1 || test ! \"$(DOCUMENT)\" -nt generated/$(NAME).gen"
				+ " || { echo \"$(DOCUMENT) changed since it was synchronized\" >&2; exit 1; }\n"
				+ "\t@for d in $(DEPENDENCIES); do c=$${d%/*}; test \"$(CLASS_DEPS)\" != LOCAL"
				+ " || head -n 1 ../$$c/build/$(CPU)/$$c 2>/dev/null | grep -qx \"$$c $${d#*/} $(CPU)\""
				+ " || { echo \"class $$d is not built for $(CPU)\" >&2; exit 1; }; done\n"
				+ "\t@mkdir -p build/$(CPU)\n"
				+ "\t@{ echo \"$(NAME) $(VERSION) $(CPU)\"; echo \"class dependencies: $(CLASS_DEPS)\"; cat generated/$(NAME).gen; }"
				+ " > build/$(CPU)/$(NAME)\n"
				+ "\t@echo \"built build/$(CPU)/$(NAME)\"\n"
				+ "\n"
				+ "clean:\n"
				+ "\trm -rf build\n";
		write(new File(project, "Makefile"), makefile);
		System.out.println("codegen: synchronized " + name + " in " + project);
	}

	// ---- subsets

	private static void generateSubsets(File documentFile, File project) throws Exception {
		Document document = read(documentFile);
		String root = document.getDocumentElement().getTagName();
		File folder = new File(root.equals("instantiation-unit") ? documentFile.getParentFile() : project, "subset");
		File[] old = folder.listFiles((dir, name) -> name.endsWith(".subset") || name.endsWith(".deploysubset") || name.endsWith(".instancesubset"));
		for (File file : old == null ? new File[0] : old) {
			Files.delete(file.toPath());
		}

		Document design;
		String className;
		String extension;
		if (root.equals("equipment-model")) {
			design = document;
			className = information(document, "class-name");
			extension = ".subset";
		} else {
			Document deployUnit = root.equals("deploy-unit") ? document
					: read(new File(project, "src" + File.separator + information(document, "deploy-unit-name") + ".deploy"));
			List<Element> classes = select(deployUnit, "/deploy-unit/classes/class");
			if (classes.isEmpty()) {
				throw new IOException("the deploy unit names no class");
			}
			className = classes.get(classes.size() - 1).getAttribute("name");
			design = read(new File(project.getParentFile(), className + File.separator + "src" + File.separator + className + ".design"));
			extension = root.equals("deploy-unit") ? ".deploysubset" : ".instancesubset";
		}

		// A relative schema location would not resolve from the subset folder: make it absolute.
		Element documentRoot = document.getDocumentElement();
		String xsi = "http://www.w3.org/2001/XMLSchema-instance";
		if (documentRoot.hasAttributeNS(xsi, "noNamespaceSchemaLocation")) {
			documentRoot.setAttributeNS(xsi, "xsi:noNamespaceSchemaLocation",
					documentFile.toURI().resolve(documentRoot.getAttributeNS(xsi, "noNamespaceSchemaLocation")).toString());
		}

		List<Element> subsets = select(design, "/equipment-model/interface/subset-interfaces/subset");
		for (Element subset : subsets) {
			String subsetName = subset.getAttribute("name");
			Document copy = (Document) document.cloneNode(true);
			if (root.equals("equipment-model")) {
				select(copy, "/equipment-model/information/class-name").get(0).setTextContent(subsetName);
				for (Element list : select(copy, "/equipment-model/interface/subset-interfaces")) {
					list.getParentNode().removeChild(list);
				}
			} else {
				for (Element classElement : select(copy, "/" + root + "/classes/class[@name='" + className + "']")) {
					classElement.setAttribute("name", subsetName);
				}
			}
			folder.mkdirs();
			File file = new File(folder, subsetName + extension);
			write(file, copy);
			System.out.println("codegen: wrote " + file);
		}
		if (subsets.isEmpty()) {
			System.out.println("codegen: class " + className + " declares no subset");
		}
	}

	// ---- helpers

	private static Document read(File file) throws Exception {
		if (!file.isFile()) {
			throw new IOException(file + " not found");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}

	private static List<Element> select(Document document, String xpath) throws Exception {
		NodeList nodes = (NodeList) XPathFactory.newDefaultInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static String information(Document document, String name) throws Exception {
		List<Element> elements = select(document, "/*/information/" + name);
		if (elements.isEmpty()) {
			throw new IOException("information/" + name + " is missing");
		}
		return elements.get(0).getTextContent().trim();
	}

	private static void write(File file, String text) throws IOException {
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
	}

	private static void write(File file, Document document) throws Exception {
		TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
	}

	private static void delete(File folder) throws IOException {
		if (folder.exists()) {
			try (Stream<Path> paths = Files.walk(folder.toPath())) {
				for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}
}
