package cern.fesa.model.document;

/**
 * One problem found in a FESA document: its level, message, position (line and column, -1 when
 * unknown) and the XPath of the offending node (null when unknown).
 */
public class FesaDocumentError {

	public enum ErrorLevel {
		INFO, WARNING, ERROR, FATAL
	}

	public final ErrorLevel level;
	private final String message;
	private final int line;
	private final int column;
	private final String xpath;

	public FesaDocumentError(ErrorLevel level, String message, int line, int column, String xpath) {
		this.level = level;
		this.message = message;
		this.line = line;
		this.column = column;
		this.xpath = xpath;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder().append(level).append(": ").append(message);
		if (line >= 0) {
			builder.append(" (line ").append(line).append(", column ").append(column).append(")");
		}
		if (xpath != null) {
			builder.append(" at ").append(xpath);
		}
		return builder.toString();
	}
}
