/*
 * Reports device-instance names that appear on more than one FEC. For an instantiation entity, it
 * reads every instance file found under each FEC directory below the project's src/test and keeps
 * each file's device names keyed by its parsed entity. It then compares every pair of files whose
 * FEC names differ. The passed entity only decides whether the check runs; its own contents are
 * not read. Findings are warnings without a location. A failure while reading files is logged by
 * the outer catch with no findings, while a failure during comparison keeps those gathered so far.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This path checks whether a device-instance name is unique across all FECs.
 */
public class LabValidateDeviceNamesAcrossInstantiations implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabValidateDeviceNamesAcrossInstantiations.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();

		FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

		try {
			if (entity instanceof InstantiationClass) {

				// FEC directories are searched below <project>/src/test, built with the platform
				// separator.
				String fecPath = projectPath + File.separator + "src" + File.separator + "test";

				List<File> fecDirectories = LabUtils.findFECDirectories(fecPath);

				List<String> allNames = new ArrayList<String>();
				// Keyed by the entity read from each file; its FEC name is what the comparison
				// uses.
				Map<InstantiationClass, List<String>> allNamesPerFile = new HashMap<InstantiationClass, List<String>>();

				// for all fecs
				for (File fec : fecDirectories) {
					List<File> allInstances = LabUtils.findInstanceFiles(fec);

					// for all instances
					for (File instance : allInstances) {
						// One list per instance file, so each map value holds that file's names only.
						List<String> allNamesPerInstance = new ArrayList<String>();
						FesaDocument instanceDocument = new FesaDocument(instance);
						FesaEntity iEntity = instanceDocument.read();
						// Files that do not parse to an instantiation entity are left out of the
						// comparison.
						if (iEntity instanceof InstantiationClass) {
							InstantiationClass iClass = (InstantiationClass) iEntity;

							List<Element> instanceElems = iClass.getAllDeviceElements();

							for (Element instanceElement : instanceElems) {
								String deviceInstanceName = instanceElement.getAttribute("name");

								if (!allNames.contains(deviceInstanceName)) {
									allNames.add(deviceInstanceName);
								}

								allNamesPerInstance.add(deviceInstanceName);
							}

							allNamesPerFile.put(iClass, allNamesPerInstance);
						}

					}
				}

				try {
					// Each entry in turn is the reference and is compared with the entries after it,
					// so every two FECs are compared once.
					for (int r = 0; r < allNamesPerFile.size(); r++) {
						List<String> firstList = new ArrayList<String>();

						// Walks the map to its r-th entry; this relies on a HashMap iterating in
						// the same order each time while it is not modified.
						int f = 0;
						String firstFecName = "";
						for (Map.Entry<InstantiationClass, List<String>> entry : allNamesPerFile.entrySet()) {

							if (f == r) {
								firstFecName = entry.getKey().getFecName();
								firstList.addAll(entry.getValue());
							}
							f++;
						}

						for (String first : firstList) {
							// for all instances
							f = 0;
							for (Map.Entry<InstantiationClass, List<String>> entry : allNamesPerFile.entrySet()) {
								// Only entries after the reference are compared. With three files
								// A, B, C: r=0 compares A with B and C, r=1 compares B with C, and
								// r=2 compares nothing. Names repeated within one file are never
								// compared with each other.
								if (f > r) {
									String fecName = entry.getKey().getFecName();

									List<String> others = entry.getValue();

									for (String other : others) {
										// Files on the same FEC are skipped, so a name repeated
										// across two instance files of one FEC is not reported.
										if (!(firstFecName).equals(fecName)) {
											// Each matching pair adds a finding, so a name listed
											// twice in the reference file and once elsewhere gives
											// two findings.
											if (first.equals(other)) {
												// report the violation

												String message = "Device-instance name '" + first
														+ "' is a duplicate on FECs " + firstFecName + " and " + fecName
														+ ".";
												issues.add(new FesaDocumentError(level, message, -1, -1, null));
											}
										}
									}
								}
								f++;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.error(e.getMessage());
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply device instance name check across instantiations rule: " + e.getMessage());
		}

		return issues;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		return false;
	}

}
