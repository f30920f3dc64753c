package cern.fesa.model.xml;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtilsTest {

	@Test
	public void xPathFromNodeFindsTheNodeAgain() throws Exception {
		Document document = XmlUtils.buildDocument("<a><b/><!-- c --><b name='x'>text<c/></b></a>");
		Element second = XmlUtils.getChildElements(document.getDocumentElement(), "b").get(1);
		Node[] nodes = { second, second.getAttributeNode("name"), second.getFirstChild(), second.getLastChild(), document.getDocumentElement().getChildNodes().item(1) };
		for (Node node : nodes) {
			assertSame(node, XPathFactory.newInstance().newXPath().evaluate(XmlUtils.xPathFromNode(node), document, XPathConstants.NODE));
		}
		assertNull(XmlUtils.xPathFromNode(null));
	}
}
