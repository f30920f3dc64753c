// Stand-in for the lab configuration database's storage (cern.configdb.fesa), which no registry
// serves: the stored XML documents of one environment plus a small JSON index, kept in a folder.
package cern.configdb.fesa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The folder of one environment, {@code <root>/<dev|int|pro>}, where the root is the system
 * property "configdb.store" (default {@code <java.io.tmpdir>/configdb}). It holds
 * {@code index.json} and the documents {@code equipment-model/<name>/<version>.xml},
 * {@code deploy-unit/<name>/<version>.xml} and {@code instance-unit/<server>.xml}.
 */
public class Store {

	public static final String STORE_PROPERTY = "configdb.store";

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final File directory;

	public Store(File directory) {
		this.directory = directory;
	}

	public static File root() {
		return new File(System.getProperty(STORE_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "configdb").getPath()));
	}

	/**
	 * One stored document. Designs and deploy units: name, version, fesaVersion, cpu, dbId.
	 * Instantiation units: name is the server name, plus deployUnit, deployUnitVersion, fec,
	 * fesaVersion and mode.
	 */
	public static class Entry {
		public String name;
		public String version;
		public String fesaVersion;
		public String deployUnit;
		public String deployUnitVersion;
		public String fec;
		public String cpu;
		public String mode;
		public String user;
		public int dbId;
		public String file;
	}

	public static class Index {
		/** The next database ID to give (designs, deploy units and devices share it). */
		public int nextId = 1;
		public List<Entry> designs = new ArrayList<Entry>();
		public List<Entry> deployUnits = new ArrayList<Entry>();
		public List<Entry> instanceUnits = new ArrayList<Entry>();
	}

	public Index readIndex() throws IOException {
		File index = new File(directory, "index.json");
		if (!index.exists()) {
			return new Index();
		}
		return GSON.fromJson(Files.readString(index.toPath(), StandardCharsets.UTF_8), Index.class);
	}

	/**
	 * Replaces the index at once (written aside, then moved), so a reader never sees half of it.
	 */
	public void writeIndex(Index index) throws IOException {
		directory.mkdirs();
		File temporary = new File(directory, "index.json.tmp");
		Files.writeString(temporary.toPath(), GSON.toJson(index), StandardCharsets.UTF_8);
		Files.move(temporary.toPath(), new File(directory, "index.json").toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	public String readDocument(Entry entry) throws IOException {
		return Files.readString(new File(directory, entry.file).toPath(), StandardCharsets.UTF_8);
	}

	public void writeDocument(String path, Document document) throws IOException {
		File file = new File(directory, path);
		file.getParentFile().mkdirs();
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			Files.writeString(file.toPath(), writer.toString(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IOException("Could not store " + file + ": " + e.getMessage(), e);
		}
	}

	public void deleteDocument(Entry entry) throws IOException {
		Files.deleteIfExists(new File(directory, entry.file).toPath());
	}
}
