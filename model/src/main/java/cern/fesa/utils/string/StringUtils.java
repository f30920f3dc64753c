package cern.fesa.utils.string;

import java.util.Map;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Replaces each open + name + close in the text by the parameter's value, e.g. "(FESA_VERSION)".
	 */
	public static String replaceParameters(String text, Map<String, String> parameters, String open, String close) {
		String result = text;
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			result = result.replace(open + parameter.getKey() + close, parameter.getValue());
		}
		return result;
	}
}
