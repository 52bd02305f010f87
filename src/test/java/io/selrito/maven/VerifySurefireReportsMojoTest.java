/*
 * Checks that the verify goal reads the errors and failures counts of each surefire report in the
 * build directory's surefire-reports folder, and fails the build when any of them is above zero.
 * Each test builds its own report files with writeReport in a fresh temporary build directory.
 */
package io.selrito.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.ReflectionUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the verify goal on reports shaped like those that maven-surefire-plugin writes.
 */
public class VerifySurefireReportsMojoTest {

	@TempDir
	Path buildDir;

	private final VerifySurefireReportsMojo mojo = new VerifySurefireReportsMojo();

	@BeforeEach
	public void injectProject() throws Exception {

		final MavenProject project = new MavenProject();

		project.getBuild().setDirectory(buildDir.toString());

		ReflectionUtils.setVariableValueInObject(mojo, "project", project);
	}

	/**
	 * Writes one testsuite file whose errors, skipped and failures attributes take the given
	 * counts. Calling it again with the same name overwrites that file.
	 */
	private void writeReport(final String fileName, final int errors, final int skipped, final int failures) throws IOException {

		final File reportsDir = buildDir.resolve("surefire-reports").toFile();

		reportsDir.mkdirs();

		Files.writeString(new File(reportsDir, fileName).toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //
				+ "<testsuite name=\"a.BTest\" time=\"0.1\" tests=\"3\" errors=\"" + errors + "\" skipped=\"" + skipped //
				+ "\" failures=\"" + failures + "\"><testcase name=\"c\" classname=\"a.BTest\" time=\"0.1\"/></testsuite>\n",
				StandardCharsets.UTF_8);
	}

	@Test
	public void passesWhenNoTestReportRecordsAnErrorOrAFailure() throws Exception {

		writeReport("TEST-a.BTest.xml", 0, 2, 0);
		writeReport("TEST-a.CTest.xml", 0, 0, 0);
		// This file records an error and a failure, yet the goal still passes, so only names
		// starting with TEST- are expected to count. Skipped tests alone do not fail it.
		writeReport("a.DTest.xml", 1, 0, 1);

		mojo.execute();
	}

	@Test
	public void failsWhenAReportRecordsAFailureOrAnError() throws Exception {

		writeReport("TEST-a.BTest.xml", 0, 0, 1);

		assertEquals("There are test failures.", assertThrows(MojoFailureException.class, mojo::execute).getMessage());

		// Rewriting the same report with one error and no failure must fail too, so errors count
		// alongside failures.
		writeReport("TEST-a.BTest.xml", 1, 0, 0);

		assertThrows(MojoFailureException.class, mojo::execute);
	}

	@Test
	public void missingReportsDirectoryIsAnExecutionError() {

		// A missing reports folder is an execution error, not a test failure.
		assertThrows(MojoExecutionException.class, mojo::execute);
	}
}
