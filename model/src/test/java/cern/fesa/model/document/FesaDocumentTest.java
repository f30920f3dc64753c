/*
 * Tests FesaDocument and the entities it reads, using one small XML sample of each kind written
 * into a temporary folder. It checks that reading gives each kind's name and versions, that an
 * unknown root is rejected, and that the kind and the project path follow the file extension. It
 * also checks a write-then-read round trip, isSynchronized against the timestamps under the
 * generated folder, and the resolution of the schema location. Finally each sample is validated
 * against its bundled XSD.
 */
package cern.fesa.model.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FesaDocumentTest {

	/**
	 * The schema locations are relative, so getSchema resolves them against the file the document
	 * was read from.
	 */
	private static final String XSI = "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation=";
	/**
	 * The xsd path goes two folders up, which the schema test below resolves to
	 * <root>/xsd/design.xsd.
	 */
	private static final String DESIGN = "<equipment-model " + XSI + "'../../xsd/design.xsd'><information><class-name>MyClass</class-name>"
			+ "<version>1.2.3</version><fesa-version>7.0.0</fesa-version></information><interface/></equipment-model>";
	private static final String DEPLOY = "<deploy-unit " + XSI + "'deploy-unit.xsd'><information><deploy-unit-name>MyDU</deploy-unit-name>"
			+ "<version>2.0.0</version><fesa-version>7.0.0</fesa-version></information><classes><class name='MyClass' version='1.2.3'/></classes></deploy-unit>";
	/**
	 * An instance's name is its server name, and its version comes from deploy-unit-version, so
	 * getVersion gives 2.0.0.
	 */
	private static final String INSTANCE = "<instantiation-unit " + XSI + "'instantiation-unit.xsd'><information><deploy-unit-name>MyDU</deploy-unit-name>"
			+ "<deploy-unit-version>2.0.0</deploy-unit-version><fec-name>fec1</fec-name><server-name>MyDU_M.fec1</server-name>"
			+ "<fesa-version>7.0.0</fesa-version></information><classes><class name='MyClass'><device-instance name='D1'/></class></classes></instantiation-unit>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FesaDocument create(String path, String xml) throws Exception {
		File file = new File(folder.getRoot(), path);
		// The temporary root starts empty, so the project folders must be created before writing.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), xml);
		return new FesaDocument(file);
	}

	@Test
	public void readGivesTheEntityOfEachKind() throws Exception {
		DesignClass design = (DesignClass) create("ws/MyClass/src/MyClass.design", DESIGN).read();
		assertEquals("MyClass", design.getName());
		assertEquals(new Version(1, 2, 3), design.getVersion());
		assertEquals(new Version(7, 0, 0), design.getFesaVersion());

		DeployUnit deployUnit = (DeployUnit) create("ws/MyDU/src/MyDU.deploy", DEPLOY).read();
		assertEquals("MyDU", deployUnit.getName());
		assertEquals(new Version(2, 0, 0), deployUnit.getVersion());

		InstantiationClass instance = (InstantiationClass) create("ws/MyDU/src/test/fec1/MyDU.instance", INSTANCE).read();
		// The entity's name is the server name MyDU_M.fec1, not the deploy unit's name.
		assertEquals("MyDU_M.fec1", instance.getName());
		assertEquals("MyDU", instance.getDeployUnitName());
		assertEquals("fec1", instance.getFecName());
		assertEquals(new Version(2, 0, 0), instance.getDeployUnitVersion());
	}

	@Test(expected = FesaXmlException.class)
	public void unknownRootIsRejected() throws Exception {
		// A root matching none of the three kinds must be refused.
		FesaEntityFactory.newFesaEntity(XmlUtils.buildDocument("<something/>"));
	}

	@Test
	public void kindAndProjectPathFollowTheExtension() throws Exception {
		File ws = folder.getRoot();
		FesaDocument design = new FesaDocument(ws, "MyClass/src/MyClass.design");
		// A class subset is also two levels below its project: MyClassLite.subset → subset →
		// MyClass.
		FesaDocument subset = new FesaDocument(ws, "MyClass/subset/MyClassLite.subset");
		FesaDocument deploy = new FesaDocument(ws, "MyDU/src/MyDU.deploy");
		// An instance climbs four levels: MyDU.instance → fec1 → test → src → MyDU. The instance
		// subset climbs five, one more for its subset folder.
		FesaDocument instance = new FesaDocument(ws, "MyDU/src/test/fec1/MyDU.instance");
		FesaDocument instanceSubset = new FesaDocument(ws, "MyDU/src/test/fec1/subset/MyDU.instancesubset");

		assertEquals(new File(ws, "MyClass"), design.getProjectPath());
		assertEquals(new File(ws, "MyClass"), subset.getProjectPath());
		assertEquals(new File(ws, "MyDU"), deploy.getProjectPath());
		assertEquals(new File(ws, "MyDU"), instance.getProjectPath());
		assertEquals(new File(ws, "MyDU"), instanceSubset.getProjectPath());

		// The kind checks need the exact extension, so .subset does not count as a design and
		// .instancesubset does not count as an instance.
		assertTrue(design.isDesignClass() && !subset.isDesignClass() && deploy.isDeployUnit());
		assertTrue(instance.isInstantiationClass() && !instanceSubset.isInstantiationClass() && !deploy.isInstantiationClass());
		assertEquals("subset", subset.getExtension());
	}

	@Test
	public void writeThenReadBack() throws Exception {
		FesaDocument document = create("ws/MyDU/src/test/fec1/MyDU.instance", INSTANCE);
		InstantiationClass instance = (InstantiationClass) document.read();
		// The change exists only in the DOM until write saves it; the reread proves that it was
		// saved.
		instance.getAnyDeviceElement("D1").setAttribute("ID", "42");
		document.write(instance);

		InstantiationClass reread = (InstantiationClass) document.read();
		assertEquals("42", reread.getAnyDeviceElement("D1").getAttribute("ID"));
		assertEquals("MyDU_M.fec1", reread.getServerName());
		// After the rewrite the xsi location still resolves next to the file, in fec1.
		assertEquals(new File(document.getParentFile(), "instantiation-unit.xsd"), reread.getSchema());
	}

	@Test
	public void synchronizedWhenGeneratedCodeIsNotOlder() throws Exception {
		FesaDocument document = create("ws/MyClass/src/MyClass.design", DESIGN);
		// With no generated folder the newest time is -1, which is below any lastModified, so the
		// result is false.
		assertFalse(document.isSynchronized());

		File generated = new File(folder.getRoot(), "ws/MyClass/generated/cpp/MyClass.h");
		generated.getParentFile().mkdirs();
		generated.createNewFile();
		// The document is set one second older than the generated file, so newest ≥ lastModified
		// holds; one second newer makes it fail.
		document.setLastModified(generated.lastModified() - 1000);
		assertTrue(document.isSynchronized());

		document.setLastModified(generated.lastModified() + 1000);
		assertFalse(document.isSynchronized());
	}

	@Test
	public void schemasAcceptTheDocumentsAndResolveAgainstThem() throws Exception {
		FesaDocument document = create("model/src/MyClass.design", DESIGN);
		// model/src/MyClass.design with "../../xsd/design.xsd" resolves to <root>/xsd/design.xsd.
		assertEquals(new File(folder.getRoot(), "xsd/design.xsd"), document.read().getSchema());

		String[][] cases = { { "design.xsd", DESIGN }, { "deploy-unit.xsd", DEPLOY }, { "instantiation-unit.xsd", INSTANCE } };
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// Each sample must conform to its XSD loaded from the classpath; validate throws on a
		// violation, which fails the test.
		for (String[] c : cases) {
			factory.newSchema(getClass().getResource("/cern/fesa/model/xsd/" + c[0])).newValidator()
					.validate(new StreamSource(new java.io.StringReader(c[1])));
		}
	}
}
