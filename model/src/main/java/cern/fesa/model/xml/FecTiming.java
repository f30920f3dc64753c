package cern.fesa.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The timing description of a FEC (&lt;fec&gt;/&lt;fec&gt;Timing.xml). The timing network is the text of
 * its first "timing-network" element, e.g.
 * {@code <fec-timing><timing-network>GSI</timing-network></fec-timing>}.
 */
public class FecTiming {

	private final Document document;

	public FecTiming(Document document) {
		this.document = document;
	}

	/**
	 * The timing network's name, null when the file names none.
	 */
	public String getTimingNetwork() {
		NodeList networks = document.getElementsByTagName("timing-network");
		return networks.getLength() == 0 ? null : networks.item(0).getTextContent().trim();
	}
}
