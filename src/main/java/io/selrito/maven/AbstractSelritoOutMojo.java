/*
 * Helpers for goals that work on the build output: find the build directory, then the selrito_out
 * directory under it, then load that directory through SelritoOutLoader. Each step calls the one
 * before it, so loadSelritoOut repeats every directory check. Every failure becomes a
 * MojoExecutionException, which stops the build.
 */
package io.selrito.maven;

import com.google.common.base.Preconditions;

import io.selrito.logs.SelritoOut;
import io.selrito.logs.SelritoOutLoader;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

public abstract class AbstractSelritoOutMojo extends AbstractMojo {

	/**
	 * Because this method is static, VerifySurefireReportsMojo also calls it, even though that
	 * class extends AbstractMojo directly. It tries the POM's build directory first, then a
	 * relative "target", and fails only when neither is an existing directory.
	 */
	protected static File getTargetDir(final MavenProject project) throws MojoExecutionException {

		final String targetDirPath = project.getBuild().getDirectory();

		final File plainTargetDir = new File(targetDirPath);

		if (plainTargetDir.isDirectory()) {

			return plainTargetDir;
		}

		// This fallback is a relative path, so it resolves against the JVM's current working
		// directory, not the project base directory.
		final File stupidTargetDir = new File("target");

		if (stupidTargetDir.isDirectory()) {

			return stupidTargetDir;
		}

		throw new MojoExecutionException("\"target\" (build) directory cannot be found");
	}

	/**
	 * Returns target/selrito_out, failing with distinct messages for "absent" and "present but not
	 * a directory".
	 */
	protected final File getSelritoOutDirectory(final MavenProject project) throws MojoExecutionException {

		Preconditions.checkNotNull(project, "project");

		final File targetDir = getTargetDir(project);

		final File selritoOutDir = new File(targetDir, "selrito_out");

		if (!selritoOutDir.exists()) {

			throw new MojoExecutionException("Cannot find selrito_out directory: " + selritoOutDir.getAbsolutePath());
		}

		if (!selritoOutDir.isDirectory()) {

			throw new MojoExecutionException(
					"selrito_out should be a directory, but was: " + selritoOutDir.getAbsolutePath());
		}

		return selritoOutDir;
	}

	/**
	 * Loads selrito_out only to check that it is readable; the returned model is not used by the
	 * send goal.
	 */
	protected final SelritoOut loadSelritoOut(final MavenProject project) throws MojoExecutionException {

		Preconditions.checkNotNull(project, "project");

		final File selritoOutDir = getSelritoOutDirectory(project);

		final String selritoOutDirPath;

		try {

			// The canonical path is resolved before loading so that the read-failure message below
			// can name it. getCanonicalPath can throw on its own, and that case is reported
			// separately here.
			selritoOutDirPath = selritoOutDir.getCanonicalPath();

		} catch (final IOException e) {

			throw new MojoExecutionException("Unable to work with selrito_out directory: " + selritoOutDir.getAbsolutePath(), e);
		}

		try {

			// Any IOException raised while loading is turned into a MojoExecutionException that
			// names the canonical path.
			return new SelritoOutLoader(selritoOutDir).getSelritoOut();

		} catch (final IOException e) {

			throw new MojoExecutionException("Cannot read selrito_out directory: " + selritoOutDirPath);
		}
	}
}
