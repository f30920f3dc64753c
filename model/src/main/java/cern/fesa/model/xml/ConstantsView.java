/*
 * Evaluates the numeric values of a class design's constants. The constructor collects the
 * constant elements once. getEvaluatedValue parses a constant's value text with the inner Parser,
 * which looks up other constants by name through valueOf and evaluates them recursively on each
 * reference. Every call therefore parses again from scratch, and nothing is cached.
 */
package cern.fesa.model.xml;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The constants of a class design: custom-types/constant elements with the attributes "name",
 * "type" and "value". A value is a number or an arithmetic expression (+ - * / %, parentheses)
 * over numbers and the names of other constants of the design; integer operands give integer
 * arithmetic, as in the generated C++ code.
 */
public class ConstantsView {

	private final DesignClass design;
	private final List<Element> constants;

	/**
	 * @param projectPath the class project; references resolve within the design itself
	 */
	public ConstantsView(DesignClass design, File projectPath) throws FesaException {
		this.design = design;
		this.constants = design.getElements("/equipment-model/custom-types/constant");
	}

	public List<Element> getDesignConstants() {
		return constants;
	}

	public String getType(Element constant) {
		return constant.getAttribute("type");
	}

	public String getEvaluatedValue(Element constant) throws FesaException {
		return evaluate(constant).toString();
	}

	private Number evaluate(Element constant) throws FesaException {
		Parser parser = new Parser(constant.getAttribute("value"));
		Number value = parser.expression();
		// A parse stops at the first character no rule accepts, so leftover text such as the ")"
		// in "1)" is reported here rather than dropped.
		if (parser.position < parser.text.length()) {
			throw parser.error();
		}
		return value;
	}

	private Number valueOf(String name) throws FesaException {
		for (Element constant : constants) {
			if (constant.getAttribute("name").equals(name)) {
				// Takes the first constant with that name, and its value is computed afresh from
				// its own text.
				return evaluate(constant);
			}
		}
		throw new FesaException("Unknown constant '" + name + "' in " + design.getName());
	}

	/**
	 * Recursive descent over: expression = term {(+|-) term}; term = factor {(*|/|%) factor};
	 * factor = [-|+] (number | name | "(" expression ")").
	 */
	private class Parser {
		private final String text;
		/**
		 * Index of the next unread character; peek advances it past whitespace.
		 */
		private int position;

		Parser(String text) {
			this.text = text;
		}

		Number expression() throws FesaException {
			Number value = term();
			// peek returns 0 at the end of the text, which matches no operator and ends the loop.
			// Operators associate left, so "8 - 3 - 2" is (8-3)-2 = 3.
			for (char op = peek(); op == '+' || op == '-'; op = peek()) {
				position++;
				value = apply(op, value, term());
			}
			return value;
		}

		Number term() throws FesaException {
			Number value = factor();
			for (char op = peek(); op == '*' || op == '/' || op == '%'; op = peek()) {
				position++;
				value = apply(op, value, factor());
			}
			return value;
		}

		Number factor() throws FesaException {
			char c = peek();
			if (c == '-' || c == '+') {
				position++;
				Number value = factor();
				// Unary minus is computed as 0 - value, so it keeps the operand's long or double
				// kind.
				return c == '+' ? value : apply('-', 0L, value);
			}
			if (c == '(') {
				position++;
				Number value = expression();
				if (peek() != ')') {
					throw error();
				}
				position++;
				return value;
			}
			int start = position;
			if (Character.isDigit(c) || c == '.') {
				while (position < text.length() && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
					position++;
				}
				String number = text.substring(start, position);
				// A dot anywhere in the run makes a double: "2" is a Long, while "2.5" and ".5"
				// are Doubles.
				return number.contains(".") ? (Number) Double.valueOf(number) : (Number) Long.valueOf(number);
			}
			// Otherwise a name of letters, digits and underscores is read. Reading nothing means
			// an unexpected character, such as "*" at the start.
			while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
				position++;
			}
			if (start == position) {
				throw error();
			}
			return valueOf(text.substring(start, position));
		}

		private Number apply(char op, Number left, Number right) throws FesaException {
			// Integer arithmetic is used only when both operands are Long. With A = 7, "A / 2"
			// gives 3 while "A / 2.0" gives 3.5.
			if (left instanceof Long && right instanceof Long) {
				long a = left.longValue();
				long b = right.longValue();
				if ((op == '/' || op == '%') && b == 0) {
					throw new FesaException("Division by zero in '" + text + "'");
				}
				switch (op) {
				case '+': return a + b;
				case '-': return a - b;
				case '*': return a * b;
				case '/': return a / b;
				default: return a % b;
				}
			}
			// Double division or remainder by zero is not checked here and gives infinity or NaN
			// as Java defines.
			double a = left.doubleValue();
			double b = right.doubleValue();
			switch (op) {
			case '+': return a + b;
			case '-': return a - b;
			case '*': return a * b;
			case '/': return a / b;
			default: return a % b;
			}
		}

		private char peek() {
			while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
				position++;
			}
			return position < text.length() ? text.charAt(position) : 0;
		}

		private FesaException error() {
			return new FesaException("Invalid constant expression '" + text + "' at position " + position);
		}
	}
}
