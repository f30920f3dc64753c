/*
 * Checks how BuildManager turns a project's .cproject build target into make arguments and passes
 * them to make. The static helpers take the text of the "compile <cpu>" target and drop -j and CPU
 * from it. Two real builds then run the Makefile, which echoes FOO, CPU and V into "out", so the
 * file shows which variables reached make.
 */
package cern.fesa.control.build;

import static cern.fesa.control.TestSupport.*;
import static org.junit.Assert.*;

import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.junit.Test;

public class BuildArgumentsTest {

	private final File project = folder("arguments/P");

	/** The "compile <cpu>" target of .cproject gives the make arguments, less -j and CPU. */
	@Test
	public void buildPassesCprojectArguments() throws Exception {
		write(new File(project, ".cproject"), "<cproject><storageModule moduleId='org.eclipse.cdt.make.core.buildtargets'><buildTargets>"
				+ "<target name='compile cpu1'><buildTarget>-j8 FOO=1 CPU=cpu1</buildTarget></target></buildTargets></storageModule></cproject>");
		write(new File(project, "Makefile"), "all:\n\t@echo $(FOO) $(CPU) $(V) > out\n");

		// From "-j8 FOO=1 CPU=cpu1" the -j8 and CPU=cpu1 tokens are removed and the spaces around
		// them stay, leaving " FOO=1 ".
		assertEquals(" FOO=1 ", BuildManager.getBuildArguments(project, "cpu1"));
		// A CPU with no "compile" target, or a folder with no .cproject at all, gives "" rather
		// than an error.
		assertEquals("", BuildManager.getBuildArguments(project, "cpu2"));
		assertEquals("", BuildManager.getBuildArguments(folder("arguments/none"), "cpu1"));
		// "-j" followed by a separate count is removed too, so "-j 4 A=1" leaves " A=1".
		assertEquals(" A=1", BuildManager.removeCommonMakeArguments("-j 4 A=1", "cpu1"));

		ServiceLocator.getService(BuildManager.class).build(project, "cpu1");
		// The third field, V=1, is not in .cproject, so it comes from the bean served by
		// ServiceLocator; the bare instance below leaves V empty and writes only "1 cpu1".
		assertEquals("1 cpu1 1\n", read(new File(project, "out")));

		// without build options, as the class comment's example
		BuildManager withoutOptions = new BuildManager();
		withoutOptions.setNumberOfThreads(1);
		withoutOptions.build(project, "cpu1");
		assertEquals("1 cpu1\n", read(new File(project, "out")));
	}
}
