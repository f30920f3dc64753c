/*
 * Packages an instance document, with the design and view files of each class it instantiates,
 * into a zip beside it, and starts an external navigator program on that zip. prepare reads the
 * instance and finds its deploy unit in the workspace, which is the project folder's parent, by
 * project name and deploy unit version. For each class name, the deploy unit's header gives the
 * version that locates the design project and its views. launch rebuilds the same zip path from
 * the document's parent folder and fails if that file is absent, so prepare must run first.
 * navigatorLocation must be set before launch.
 */
package cern.fesa.control.navigator;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.EnumSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNavigatorManager implements NavigatorManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNavigatorManager.class);

	/**
	 * The zip is named after the parent folder, so an instance in folder "fec01" gives
	 * "fec01/fec01.zip"; launch and the release manager rely on this same naming rule.
	 */
	protected static final String ZIP_EXTENSION = ".zip";
	protected String navigatorLocation;

	public void setNavigatorLocation(String navigatorLocation) {
		this.navigatorLocation = navigatorLocation;
	}

	/**
	 * A document that is not an instance writes nothing, yet its zip path is still returned, so
	 * the file may not exist or may be left from an earlier run. Errors from reading the instance
	 * or deploy unit arise before the zip is opened, so nothing is deleted for them.
	 */
	@Override
	public File prepare(FesaDocument fesaDocument) throws FesaException {
		LOGGER.debug("Preparing navigator zip file for {}", fesaDocument);

		// Searching parent folder
		File fecDir = fesaDocument.getParentFile();

		// Zip file placed next to the instance file
		File zipFile = new File(fecDir, fecDir.getName() + ZIP_EXTENSION);

		// Only instance files get packaged
		if (fesaDocument.isInstantiationClass()) {

			// Parent project folder
			File projectDir = fesaDocument.getProjectPath();

			// Workspace folder
			File workspace = projectDir.getParentFile();

			// Instance file reading and parsing
			InstantiationClass instance = (InstantiationClass) fesaDocument.read();

			// Deployment file reading and parsing
			FesaDocument dus = DeployUnitProjectLocator.getLocalDeployUnit(workspace, projectDir.getName(),
					instance.getDeployUnitVersion());
			// The deploy unit supplies the per-class header whose version selects which design
			// project is packaged.
			DeployUnit deployUnit = (DeployUnit) dus.read();

			// Any failure inside, including a missing design file, is rewrapped as a
			// FesaException, and the partly written zip is deleted.
			try (ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(zipFile))) {

				zs.putNextEntry(new ZipEntry("server.properties"));

				// Subclasses can add entries here; the base class stores an empty set.
				Properties serverProperties = getServerProperties(fesaDocument);
				serverProperties.store(zs, "");
				zs.closeEntry();

				// One buffer is reused by every copy loop below, which is safe because the copies
				// run one after another.
				byte[] buffer = new byte[1024];
				for (String className : instance.getClassNames()) {
					// Design header
					DesignClassHeader classHeader = deployUnit.getClassHeader(className);

					// Design file
					FesaDocument design = ClassProjectLocator.getClass(workspace, className,
							classHeader.getVersion());

					// Logging
					LOGGER.debug("Using design " + design.getAbsolutePath() + " for class " + className);

					if (design.exists()) {

						FesaEntity entity = design.read();
						// Each class gets its own folder; for example, a design named "Foo" with
						// version "1.0" gives the entry "Foo.1.0/Foo.1.0.design".
						String entry = entity.getName() + "." + entity.getVersion();

						// Copy of design file
						zs.putNextEntry(new ZipEntry(entry + "/" + entry + ".design"));
						try (FileInputStream fin = new FileInputStream(design)) {
							int length;
							while ((length = fin.read(buffer)) > 0) {
								zs.write(buffer, 0, length);
							}
						}
						zs.closeEntry();
						
						// Copy of view files
						for (ClassViewsFinder.ViewType viewType : EnumSet.allOf(ClassViewsFinder.ViewType.class)) {
							File viewFile = ClassViewsFinder.getView(workspace, classHeader, viewType);
							if (viewFile.exists() && viewFile.canRead()) {
								LOGGER.debug("Adding view of type "+viewType+" using file "+viewFile);
								// Copy the file
								zs.putNextEntry(new ZipEntry(entry + "/" + viewFile.getName()));
								try (FileInputStream fileReader = new FileInputStream(viewFile)) {
									int bytesRead;
									while ((bytesRead = fileReader.read(buffer)) > 0) {
										zs.write(buffer, 0, bytesRead);
									}
								}
								zs.closeEntry();
							} else {
								LOGGER.debug("Not adding view of type " + viewType 
										+ " because " + viewFile + " doesn't exist or isn't readable");	
							}
						}

						// Copy of instance file						
						zs.putNextEntry(
								new ZipEntry(entry + "/" + fecDir.getName() + ".instance"));
						// The instance file is copied into every class folder, so an instance of
						// two classes holds it twice, each copy named after the parent folder.
						try (FileInputStream instanceFileReader = new FileInputStream(fesaDocument)) {
							int bytesRead;
							while ((bytesRead = instanceFileReader.read(buffer)) > 0) {
								zs.write(buffer, 0, bytesRead);
							}
						}
						zs.closeEntry();

					} else {
						throw new FesaException(
								"Could not prepare zip file for navigator. File " + design + " not found");
					}
				}

			} catch (Exception e) {
				// The partly written zip is removed so that launch cannot use an incomplete file.
				zipFile.delete();
				throw new FesaException("Could not prepare zip file for navigator", e);
			}
		}
		return zipFile;

	}

	@Override
	public void launch(FesaDocument fesaDocument) throws FesaException {

		// Zip configuration file
		File fecDir = fesaDocument.getParentFile();
		File zipFile = new File(fecDir, fecDir.getName() + ZIP_EXTENSION);

		// Making sure the file exists
		if (!zipFile.exists()) {
			throw new FesaException(
					"Preparation for " + fesaDocument.getName() + " must be done before launching the navigator");
		}

		// Launch the navigator through the command line
		String cmd = navigatorLocation + " watchdir " + fesaDocument.getParentFile().getAbsolutePath() + " load "
				+ zipFile.getAbsolutePath();
		LOGGER.debug("executing {}", cmd);
		try {
			// exec starts the process and returns at once; its exit status and output are not read
			// here.
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			throw new FesaException("Could not launch the navigator: " + e.getMessage(), e);
		}
	}

	/**
	 * Allows to override into sub-classes the server properties.
	 * 
	 * @param fesaDocument instance file bean
	 * @return additional server properties
	 */
	protected Properties getServerProperties(FesaDocument fesaDocument) {
		// With nothing added, server.properties contains only the header lines that
		// Properties.store writes.
		return new Properties();
	}

}
