// Stand-in for the CLX constraint checker (org.xdv.clx), which no registry serves: checks the rules
// of one rules file on a DOM document with javax.xml.xpath.
package org.xdv.clx.base;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rules file format, one rule per line ("#" starts a comment line), fields separated by "||":
 *
 * <pre>
 * level || context XPath || test XPath || message
 * </pre>
 *
 * level is "error" or "warning". The context XPath is evaluated on the document; the test is
 * evaluated as a boolean on each node it selects and must be true, else the rule reports that
 * node. In the test and in the message the variable $node is the node under test, so a key unique
 * among siblings reads e.g. {@code count(../*[@name = $node/@name]) = 1}. In the message, {XPath}
 * is replaced by that XPath's string value on the node, e.g. {@code Property '{@name}' is twice}.
 */
public class ClxValidator {

	private static final int WARNING = 2;
	private static final int ERROR = 3;
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]*)\\}");

	private final List<Rule> rules = new ArrayList<Rule>();
	private final XPath xpath = XPathFactory.newDefaultInstance().newXPath();
	private Node current;

	public ClxValidator(File rulesFile) throws IOException {
		xpath.setXPathVariableResolver((QName name) -> "node".equals(name.getLocalPart()) ? current : null);
		List<String> lines = Files.readAllLines(rulesFile.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\\|\\|");
			String where = rulesFile + ":" + (i + 1);
			if (fields.length != 4) {
				throw new IOException(where + ": expected 'level || context || test || message'");
			}
			String level = fields[0].trim();
			if (!level.equals("error") && !level.equals("warning")) {
				throw new IOException(where + ": unknown level '" + level + "'");
			}
			try {
				rules.add(new Rule(level.equals("warning") ? WARNING : ERROR, xpath.compile(fields[1].trim()),
						xpath.compile(fields[2].trim()), fields[3].trim()));
			} catch (XPathExpressionException e) {
				throw new IOException(where + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks every rule on the whole document.
	 */
	public synchronized Collection<ClxValidationError> validateDeep(Document document) {
		List<ClxValidationError> errors = new ArrayList<ClxValidationError>();
		for (Rule rule : rules) {
			try {
				current = null;
				NodeList nodes = (NodeList) rule.context.evaluate(document, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					current = nodes.item(i);
					if (!(Boolean) rule.test.evaluate(current, XPathConstants.BOOLEAN)) {
						errors.add(new ClxValidationError(rule.level, message(rule.message, current), current));
					}
				}
			} catch (XPathExpressionException e) {
				errors.add(new ClxValidationError(ERROR, "Rule '" + rule.message + "' failed: " + e.getMessage(), document));
			}
		}
		current = null;
		return errors;
	}

	private String message(String text, Node node) throws XPathExpressionException {
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(xpath.evaluate(matcher.group(1), node)));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static class Rule {
		final int level;
		final XPathExpression context;
		final XPathExpression test;
		final String message;

		Rule(int level, XPathExpression context, XPathExpression test, String message) {
			this.level = level;
			this.context = context;
			this.test = test;
			this.message = message;
		}
	}
}
