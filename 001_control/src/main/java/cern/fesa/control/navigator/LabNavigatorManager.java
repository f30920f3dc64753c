package cern.fesa.control.navigator;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.FecTiming;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packages a FEC instance file with its class designs into a zip and starts FEX on that zip. The
 * launch method expects the zip that prepare writes.
 */
public class LabNavigatorManager extends DefaultNavigatorManager {

	/** The logger for this class. */
	private static final Logger LOGGER = LoggerFactory.getLogger(LabNavigatorManager.class);

	/** The development state. */
	private static final String DEV = "dev";

	/** The integration state. */
    private static final String INT = "int";

	/** The production state. */
    private static final String PRO = "pro";
	
	/**
	 * The FEX program of the document's FESA version, set by prepare and by launch from the
	 * document each one is given.
	 */
	private String launchPathFEX = "";
	
	/**
	 * On any failure, including a missing or unreadable timing file, this logs and returns empty
	 * properties, so server.properties can be written with no entries.
	 */
	protected Properties getServerProperties(final FesaDocument fesaDocument) {
		final Properties serverProperties = new Properties();
		try {
			final File fec = fesaDocument.getParentFile();
		    // For a FEC directory named fec1 this reads fec1/fec1Timing.xml.
		    final File fecTimingFile = new File(fec, fec.getName() + "Timing.xml");
		    FecTiming fecTiming = new FecTiming(XmlUtils.buildDocument(fecTimingFile));
		    String timingNetwork = fecTiming.getTimingNetwork();
			// Properties rejects a null value, so a missing timing network ends in the catch below
			// with empty properties.
			serverProperties.put("tgmNetworkName",timingNetwork );
		} catch (Exception e) {
			LOGGER.error("Could not get server properties for {}: {}", fesaDocument.getName(), e.getMessage());
		}
		return serverProperties;
	}
	
	/**
	 * Writes <deployUnit>_<fec>.zip next to the instance file. For documents that are not
	 * instantiation classes nothing is written, but the path is still returned.
	 */
	public File prepare(final FesaDocument fesaDocument) throws FesaException {
		final File fec = fesaDocument.getParentFile();
		LOGGER.debug("Preparing FEX zip file for FEC {} with {} ", fec.getName(), fesaDocument);
		// Expects the deploy unit three directory levels above the FEC directory, and the
		// workspace one level above the deploy unit.
		final File deployUnit = fec.getParentFile().getParentFile().getParentFile();
		final File workspace = fec.getParentFile().getParentFile().getParentFile().getParentFile();
		// With deploy unit DU1 and FEC fec1 this is fec1/DU1_fec1.zip. It must match the name
		// rebuilt in launch.
		final File zipFile = new File(fec, deployUnit.getName() + "_" + fec.getName() + ".zip");
		if (fesaDocument.isInstantiationClass()) {
			final InstantiationClass instance = (InstantiationClass) fesaDocument.read();
			final Map<String, String> parameters = new HashMap<>();
			parameters.put("FESA_VERSION", instance.getFesaVersion().toString());
			// The FEX program, with the FESA version of this instance as the FESA_VERSION
			// parameter.
			launchPathFEX = StringUtils.replaceParameters(navigatorLocation, parameters, "(", ")");
			LOGGER.trace("Launch path for FEX: {}.", launchPathFEX);
			try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
				// Create and fill the server properties file
				out.putNextEntry(new ZipEntry("server.properties"));
				final Properties serverProperties = getServerProperties(fesaDocument);
				serverProperties.store(out, "");
				out.closeEntry();
				// Put each class design, together with the instance file, in the zip file
				final byte[] buf = new byte[1024];
				// Each class gets a folder named <name>.<version> holding its design and a copy of
				// the same instance file.
				for (final String className : instance.getClassNames()) {
					final FesaDocument design = new FesaDocument (workspace, className + File.separator + "src"
							+ File.separator + className + ".design");
					if (design.exists()) {
						final FesaEntity entity = design.read();
						final String entry = entity.getName() + "." + entity.getVersion();
						out.putNextEntry(new ZipEntry(entry + "/" + entry + ".design"));
						try (final FileInputStream in = new FileInputStream(design)) {
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						}
						out.closeEntry();

						out.putNextEntry(new ZipEntry(entry + "/" + fec.getName()+".instance"));
						try (final FileInputStream in = new FileInputStream(fesaDocument)) {
							int len;
							while ((len = in.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						}
						out.closeEntry();
					} else {
						// This is rethrown by the catch below, wrapped inside the general
						// FesaException.
						throw new FesaException("Could not prepare zip file for FEX. File " + design + " not found");
					}
				}
			} catch (Exception e) {
				// The zip is closed by now; an incomplete one is not left for launch.
				zipFile.delete();
				throw new FesaException("Could not prepare zip file for FEX", e);
			}
		}
		return zipFile;
	}
	
	public void launch(final FesaDocument fesaDocument) throws FesaException {
		final File fec = fesaDocument.getParentFile();
		final File deployUnit = fec.getParentFile().getParentFile().getParentFile();
		// Same naming as prepare. Only the file's existence is checked, not its contents or age;
		// a failed prepare leaves no zip.
		final File zipFile = new File(fec, deployUnit.getName() + "_" + fec.getName() + ".zip");
		if (!zipFile.exists()) {
			throw new FesaException("Preparation for " + fesaDocument.getName() + " must be done before launching the FEX. "
					+ "A zipped file containing the FESA class design and the instance file is required for FEX.");
		}
		String[] cmd = {};
		final FesaEntity entity = fesaDocument.read();
		
		final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
		final ReleaseEnvironment releaseEnviornment = releaseManager.getCurrentReleaseEnvironment();
		String state = releaseEnviornment.getName();
		// Stays dev whenever the environment name matches none of the known names.
		String fexState = DEV;
		if (entity instanceof InstantiationClass) {
			InstantiationClass instance = (InstantiationClass)entity;
			final Version fesaVersion = instance.getFesaVersion();
			launchPathFEX = StringUtils.replaceParameters(navigatorLocation,
					Map.of("FESA_VERSION", fesaVersion.toString()), "(", ")");
			String vmargs="--vmargs=-Dcmw.directory.client.serverList=cmw{state}00a.lab.example:7500";
				
			// Production and inUse map to pro for both the directory host and the FEX config.
			// Integration uses the int host but the dev config.
			if(state.equals("Production") || state.equals("inUse")) 
			{
				state = PRO;
				fexState = PRO;
			}
			else if(state.equals("Development")) {
				state = DEV;
				fexState = DEV;
			}
			else if(state.equals("Integration")) {
				state = INT;
				fexState = DEV;
			}
			// For Integration this gives the server list cmwint00a.lab.example:7500. An unknown
			// environment name is substituted as it is.
			vmargs = vmargs.replace("{state}", state);
		
			// From FESA 4.2.0 on, FEX takes a config and JVM arguments. Older versions get only
			// the zip path.
			if(fesaVersion.greaterOrEqual(new Version("4.2.0")))
				cmd = new String[] { launchPathFEX, "--config="+ fexState, "--args", zipFile.getAbsolutePath(), vmargs };
			else
				cmd = new String[] { launchPathFEX, zipFile.getAbsolutePath() };
		}
		
		LOGGER.debug("Executing {}", String.join(" ", cmd));
		try {
			// Each argument is passed as it is, spaces included. For non-instantiation documents cmd
			// is still empty. Runtime.exec then throws IndexOutOfBoundsException, which the catch
			// reports as a FesaException.
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			throw new FesaException("Could not launch the FEX: " + e.getMessage(), e);
		}
	}

}
