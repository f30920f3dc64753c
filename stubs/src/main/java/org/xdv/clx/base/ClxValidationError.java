// Stand-in for the CLX constraint checker's validation error (org.xdv.clx), which no registry serves.
package org.xdv.clx.base;

import org.w3c.dom.Node;

/**
 * One broken rule: its level (2 = warning, 3 = error), its message and the node it was found on.
 */
public class ClxValidationError {

	private final int level;
	private final String message;
	private final Node node;

	public ClxValidationError(int level, String message, Node node) {
		this.level = level;
		this.message = message;
		this.node = node;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Object getNode() {
		return node;
	}
}
