/*
 * Implements the "verify" goal. It scans the build directory's surefire-reports folder and fails
 * the build when any report records errors or failures. Each report file is bound to
 * SurefireTestReport, and the scan stops at the first report with a nonzero count. If no report
 * files match, the goal passes.
 */
package io.selrito.maven;

import java.io.File;

import net.avcompris.binding.dom.helper.DomBinderUtils;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "verify", defaultPhase = LifecyclePhase.VERIFY)
public class VerifySurefireReportsMojo extends AbstractMojo {

	@Parameter(defaultValue = "${project}", required = true, readonly = true)
	private MavenProject project;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		final File targetDir = AbstractSelritoOutMojo.getTargetDir(project);

		final File surefireReportsDir = new File(targetDir, "surefire-reports");

		if (!surefireReportsDir.isDirectory()) {

			throw new MojoExecutionException("Cannot find surefire-reports directory: " + surefireReportsDir.getAbsolutePath());
		}

		// Keeps only regular files named like "TEST-*.xml". Directories and other report formats
		// in the same folder are ignored.
		for (final File testReportXmlFile : surefireReportsDir.listFiles(file -> {

			if (file.isFile()) {

				final String fileName = file.getName();

				if (fileName.startsWith("TEST-") && fileName.endsWith(".xml")) {

					return true;
				}
			}

			return false;
		})) {
			final SurefireTestReport testReport = DomBinderUtils.xmlContentToJava(testReportXmlFile, SurefireTestReport.class);

			// Skipped tests do not fail the build; only errors and failures do.
			if (0 != testReport.getErrors() || 0 != testReport.getFailures()) {

				throw new MojoFailureException("There are test failures.");
			}
		}
	}
}
