package cern.fesa.model.document;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.net.URI;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A FESA document file. Its kind comes from its extension: .design and .subset hold a class
 * design, .deploy and .deploysubset a deploy unit, .instance and .instancesubset an instantiation
 * unit.
 */
public class FesaDocument extends File {

	private static final long serialVersionUID = 1L;

	public FesaDocument(File parent, String child) {
		super(parent, child);
	}

	public FesaDocument(String pathname) {
		super(pathname);
	}

	public FesaDocument(File file) {
		super(file.getPath());
	}

	public FesaDocument(URI uri) {
		super(uri);
	}

	public FesaEntity read() throws FesaException {
		return FesaEntityFactory.newFesaEntity(XmlUtils.buildDocument(this));
	}

	public void write(FesaEntity entity) throws FesaException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(entity.getXmlDocument()), new StreamResult(this));
		} catch (Exception e) {
			throw new FesaException("Could not write " + getPath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The file extension without its dot, "" when the name has none.
	 */
	public String getExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public boolean isDesignClass() {
		return getExtension().equals("design");
	}

	public boolean isDeployUnit() {
		return getExtension().equals("deploy");
	}

	public boolean isInstantiationClass() {
		return getExtension().equals("instance");
	}

	/**
	 * The project folder: &lt;ws&gt;/&lt;Class&gt; for &lt;ws&gt;/&lt;Class&gt;/src/&lt;Class&gt;.design (and for
	 * generated subsets in &lt;project&gt;/subset), &lt;ws&gt;/&lt;DU&gt; for &lt;ws&gt;/&lt;DU&gt;/src/&lt;DU&gt;.deploy
	 * and for instances in &lt;ws&gt;/&lt;DU&gt;/src/test/&lt;fec&gt;/ (instance subsets one level deeper, in
	 * &lt;fec&gt;/subset).
	 */
	public File getProjectPath() {
		int levels = 2;
		if (getExtension().equals("instance")) {
			levels = 4;
		} else if (getExtension().equals("instancesubset")) {
			levels = 5;
		}
		File project = getAbsoluteFile();
		for (int i = 0; i < levels; i++) {
			project = project.getParentFile();
		}
		return project;
	}

	/**
	 * True when the code generated from this document is not older than it: the newest file
	 * under &lt;project&gt;/generated was written at or after the document's last change.
	 */
	public boolean isSynchronized() {
		return newestFileTime(new File(getProjectPath(), "generated")) >= lastModified();
	}

	private static long newestFileTime(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.lastModified() : -1;
		}
		long newest = -1;
		for (File child : children) {
			newest = Math.max(newest, newestFileTime(child));
		}
		return newest;
	}
}
