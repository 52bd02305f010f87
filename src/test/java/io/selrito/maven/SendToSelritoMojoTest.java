/*
 * Drives the send goal end to end against a SelritoServer started on loopback for each test, and
 * checks what the server stored rather than what the mojo returns. Before each test, the mojo's
 * private parameters are set by reflection, since no Maven container injects them here. The build
 * directory and the server's storage folder are separate temporary directories. Each test writes a
 * small selrito_out tree, runs execute, and then looks for zip archives in the build directory and
 * for the unpacked upload in the storage folder.
 */
package io.selrito.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.ReflectionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.SelritoServer;

/**
 * Runs the send goal against the stand-in Selrito server of stubs/selrito-server.
 */
public class SendToSelritoMojoTest {

	@TempDir
	Path buildDir;

	@TempDir
	Path storageDir;

	private HttpServer server;

	private final SendToSelritoMojo mojo = new SendToSelritoMojo();

	@BeforeEach
	public void startServerAndInjectMojo() throws Exception {

		// Port 0 takes any free port. A fresh server per test starts its upload counter at zero,
		// so the first upload lands in storage folder 1.
		server = SelritoServer.start(0, "jdoe", "secret", storageDir.toFile());

		final MavenProject project = new MavenProject();

		project.setArtifactId("myapp");
		project.getBuild().setDirectory(buildDir.toString());

		ReflectionUtils.setVariableValueInObject(mojo, "project", project);
		// The port is read back from the bound address because 0 was asked for.
		ReflectionUtils.setVariableValueInObject(mojo, "selritoApiBaseHref", "http://localhost:" + server.getAddress().getPort());
		ReflectionUtils.setVariableValueInObject(mojo, "selritoUsername", "jdoe");
		ReflectionUtils.setVariableValueInObject(mojo, "selritoPassword", "secret");
		ReflectionUtils.setVariableValueInObject(mojo, "selritoProjectName", "My App");
		// The non-ASCII owner checks that attribute values survive the multipart body, whose text
		// parts the server decodes as UTF-8.
		ReflectionUtils.setVariableValueInObject(mojo, "attributes", ImmutableMap.of("branch", "main", "env", "ci", "owner", "Zoë"));
	}

	@AfterEach
	public void stopServer() {

		server.stop(0);
	}

	private void writeSelritoOut() throws Exception {

		Files.createDirectories(buildDir.resolve("selrito_out/sub"));
		Files.writeString(buildDir.resolve("selrito_out/a.log"), "alpha");
		Files.writeString(buildDir.resolve("selrito_out/sub/b.log"), "beta");
	}

	private String[] archiveFileNames() {

		return buildDir.toFile().list((dir, name) -> name.endsWith(".zip"));
	}

	@Test
	public void sendsTheZippedSelritoOutAndHasItProcessed() throws Exception {

		writeSelritoOut();

		mojo.execute();

		final String[] archiveFileNames = archiveFileNames();

		assertEquals(1, archiveFileNames.length);
		// The name must be the artifactId, then digit groups for year, month, day and hour, with h
		// before the minutes and an optional dash suffix before .zip.
		assertTrue(archiveFileNames[0].matches("myapp-\\d{4}-\\d{2}-\\d{2}-\\d{2}h\\d{2}(-.+)?\\.zip"), archiveFileNames[0]);

		// Unpacked files appear only after the server's second call, on the numbered upload, so
		// these lines also check that the mojo asked for processing.
		assertEquals("alpha", Files.readString(storageDir.resolve("1/selrito_out/a.log")));
		assertEquals("beta", Files.readString(storageDir.resolve("1/selrito_out/sub/b.log")));

		final Properties upload = new Properties();

		try (InputStream is = new FileInputStream(storageDir.resolve("1/upload.properties").toFile())) {

			upload.load(is);
		}

		// The server stores every form field except username and password, so the mojo's fields
		// appear here under their own names.
		assertEquals("My App", upload.getProperty("projectName"));
		assertEquals("main", upload.getProperty("attribute.branch"));
		assertEquals("ci", upload.getProperty("attribute.env"));
		assertEquals("Zoë", upload.getProperty("attribute.owner"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {

		writeSelritoOut();

		ReflectionUtils.setVariableValueInObject(mojo, "selritoPassword", "wrong");

		final RuntimeException e = assertThrows(RuntimeException.class, mojo::execute);

		assertTrue(e.getMessage().startsWith("Expected HTTP status: 200, but was: 401"), e.getMessage());
	}

	@Test
	public void unreadableSelritoOutFailsBeforeAnyArchive() throws Exception {

		writeSelritoOut();

		// Files.isDirectory is false for a link to nothing, so the loader tries to open it and
		// throws.
		Files.createSymbolicLink(buildDir.resolve("selrito_out/sub/dangling.log"), buildDir.resolve("nowhere"));

		final MojoExecutionException e = assertThrows(MojoExecutionException.class, mojo::execute);

		assertTrue(e.getMessage().startsWith("Cannot read selrito_out directory: "), e.getMessage());
		// Finding no zip shows that the directory was read before any archive was written.
		assertEquals(0, archiveFileNames().length);
	}

	@Test
	public void missingOrPlainFileSelritoOutFails() throws Exception {

		assertTrue(assertThrows(MojoExecutionException.class, mojo::execute).getMessage().startsWith("Cannot find selrito_out directory: "));

		Files.writeString(buildDir.resolve("selrito_out"), "not a directory");

		assertTrue(assertThrows(MojoExecutionException.class, mojo::execute).getMessage().startsWith("selrito_out should be a directory"));
	}
}
