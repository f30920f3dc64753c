package cern.fesa.control.validation.internal;

import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.xdv.clx.base.ClxValidator;

/**
 * Keeps the parsed schemas between validations. The FESA schemas all have no target namespace, so
 * each one is kept under its location rather than under its namespace.
 */
public class FesaGrammarPool implements XMLGrammarPool {

	private static final String CLX_EXTENSION = ".clx";

	private static final FesaGrammarPool INSTANCE = new FesaGrammarPool();

	private final Map<String, Grammar> grammars = new HashMap<String, Grammar>();

	private boolean locked;

	public static FesaGrammarPool getInstance() {
		return INSTANCE;
	}

	/**
	 * One validator per CLX rules file beside the schema, named like it with the extension .clx.
	 */
	public List<ClxValidator> getClxValidators(File xsd, Version fesaVersion) throws IOException {
		List<ClxValidator> validators = new ArrayList<ClxValidator>();
		String name = xsd.getName();
		int dot = name.lastIndexOf('.');
		File rules = new File(xsd.getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + CLX_EXTENSION);
		if (rules.exists()) {
			validators.add(new ClxValidator(rules));
		}
		return validators;
	}

	@Override
	public Grammar[] retrieveInitialGrammarSet(String grammarType) {
		// Handing out every schema here would mix them up under their common empty namespace.
		return new Grammar[0];
	}

	@Override
	public synchronized void cacheGrammars(String grammarType, Grammar[] newGrammars) {
		if (locked) {
			return;
		}
		for (Grammar grammar : newGrammars) {
			String location = location(grammar.getGrammarDescription());
			if (location != null) {
				grammars.put(grammarType + location, grammar);
			}
		}
	}

	@Override
	public synchronized Grammar retrieveGrammar(XMLGrammarDescription description) {
		String location = location(description);
		return location == null ? null : grammars.get(description.getGrammarType() + location);
	}

	@Override
	public synchronized void lockPool() {
		locked = true;
	}

	@Override
	public synchronized void unlockPool() {
		locked = false;
	}

	@Override
	public synchronized void clear() {
		grammars.clear();
	}

	/**
	 * The expanded location of a grammar, or for a schema being looked up, of its first location
	 * hint resolved against the document.
	 */
	private static String location(XMLGrammarDescription description) {
		String literal = description.getLiteralSystemId();
		if (description instanceof XSDDescription) {
			String[] hints = ((XSDDescription) description).getLocationHints();
			if (hints != null && hints.length > 0) {
				literal = hints[0];
			}
		}
		if (literal == null) {
			return description.getExpandedSystemId();
		}
		try {
			return XMLEntityManager.expandSystemId(literal, description.getBaseSystemId(), false);
		} catch (IOException e) {
			return description.getExpandedSystemId();
		}
	}
}
