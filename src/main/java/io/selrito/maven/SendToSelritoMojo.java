/*
 * Builds a timestamped zip of selrito_out in the build directory and posts it as a multipart
 * request with credentials and optional attributes. It then sends a second post to have the
 * created upload processed. The upload id parsed from the first response is needed for the second
 * endpoint and for the logged browse URL, so the steps must run in this order. Each HTTP call
 * creates its own client and shuts down its connection manager in a finally block.
 */
package io.selrito.maven;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.FileUtils;
import org.joda.time.DateTime;
import org.json.simple.parser.ParseException;

/**
 * Zips the selrito_out directory, uploads the archive to Selrito, asks Selrito
 * to process it, and logs the URL of the upload.
 */
@Mojo(name = "send", defaultPhase = LifecyclePhase.PACKAGE)
public class SendToSelritoMojo extends AbstractSelritoOutMojo {

	@Parameter(defaultValue = "${project}", required = true, readonly = true)
	private MavenProject project;

	/**
	 * The value may end with or without a slash, because execute adds one when it is missing.
	 */
	@Parameter(property = "selrito.apiBaseHref", required = true)
	private String selritoApiBaseHref;

	@Parameter(property = "selrito.username", required = true)
	private String selritoUsername;

	@Parameter(property = "selrito.password", required = true)
	private String selritoPassword;

	/**
	 * This field is optional, and the projectName part is added to the request only when it is
	 * non-null.
	 */
	@Parameter(property = "selrito.projectName", required = false)
	private String selritoProjectName;

	/**
	 * Each entry whose value is non-null is sent as a multipart part named "attribute." followed
	 * by its key. Entries with a null value are skipped with a warning.
	 */
	@Nullable
	@Parameter(alias = "selrito.attributes")
	private Map<String, String> attributes;

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {

		// Reading selrito_out first makes the goal fail before any archive is built or any request
		// is sent.
		loadSelritoOut(project);

		// A blank project name falls back to the artifactId.
		final String mavenProjectName = (StringUtils.isBlank(project.getName()) ? project.getArtifactId() : project.getName());

		final DateTime now = new DateTime();

		// When both are set, the system property wins over the environment variable, because it is
		// checked first below.
		final String ciJobId = System.getProperty("CI_JOB_ID");
		final String ciJobIdEnvVariable = System.getenv("CI_JOB_ID");

		getLog().info("CI_JOB_ID (system property): " + ciJobId);
		getLog().info("CI_JOB_ID (env): " + ciJobIdEnvVariable);

		final StringBuilder sb = new StringBuilder(mavenProjectName);

		// The 'h' is a quoted literal. For project "demo" at 14:05 with CI_JOB_ID 77, the name
		// becomes "demo-" plus the date, then "-14h05-77.zip". Without a job id the name ends at
		// "-14h05.zip".
		sb.append("-").append(now.toString("yyyy-MM-dd-HH'h'mm"));

		if (ciJobId != null) {

			sb.append("-").append(ciJobId);

		} else if (ciJobIdEnvVariable != null) {

			sb.append("-").append(ciJobIdEnvVariable);
		}

		final String archiveFileName = sb.append(".zip").toString();

		getLog().info("Archive file name: " + archiveFileName);

		// This repeats the directory checks already made by loadSelritoOut and returns the same
		// directory.
		final File selritoOutDir = getSelritoOutDirectory(project);

		// The archive is written beside selrito_out in the build directory, not inside it, so it is
		// not zipped into itself.
		final File archiveFile = new File(getTargetDir(project), archiveFileName);

		try {

			zipDirectory(selritoOutDir, archiveFile);

		} catch (final IOException e) {

			throw new MojoExecutionException("Error while zipping the directory: " + selritoOutDir.getAbsolutePath(), e);
		}

		// A base of "x" becomes "x/", while "x/" stays unchanged, so the paths appended later
		// never lose or double a slash.
		final String selritoBaseHrefWithTrailingSlash = selritoApiBaseHref.endsWith("/") ? selritoApiBaseHref //
				: (selritoApiBaseHref + "/");
		final String endpoint = selritoBaseHrefWithTrailingSlash + "api/uploads/new";

		final ResponseParser.MyUpload upload;

		try {

			upload = sendArchive(selritoProjectName, archiveFile, attributes, endpoint);

		} catch (final IOException e) {

			throw new MojoExecutionException("Error while sending the archive: " + archiveFile.getAbsolutePath(), e);

		} catch (final ParseException e) {

			throw new MojoExecutionException("Error while parsing the JSON response", e);
		}

		// Replaces the trailing "/new" with the upload id. For the endpoint "x/api/uploads/new"
		// and id "42", the result is "x/api/uploads/42".
		final String processUploadEndpoint = StringUtils.substringBeforeLast(endpoint, "/new") + "/" + upload.getId();

		try {

			processUpload(processUploadEndpoint);

		} catch (final IOException e) {

			throw new MojoExecutionException("Error while processing the upload: " + upload.getId(), e);
		}

		final String revueUrl = selritoBaseHrefWithTrailingSlash + "uploads/" + upload.getId() + "/revue";

		final String HR = "------------------------------------------------------------------------";

		getLog().info(HR);
		getLog().info("You can browse your upload at:");
		getLog().info("");
		getLog().info("    " + revueUrl);
		getLog().info("");
		getLog().info(HR);
	}

	/**
	 * Entries are rooted at the directory's own name, so the archive contains "selrito_out/..."
	 * rather than its bare contents.
	 */
	private void zipDirectory(final File dir, final File zipFile) throws IOException {

		getLog().debug("Zipping into: " + zipFile.getCanonicalPath() + "...");

		// Both streams are closed by try-with-resources, and the zip stream closes first, so its
		// central directory is written before the file is closed.
		try (OutputStream os = new FileOutputStream(zipFile); //
				ZipOutputStream zipOs = new ZipOutputStream(os)) {

			// An empty prefix makes the directory's own name the root of every entry.
			zip(zipOs, "", dir);
		}
	}

	/**
	 * Walks the tree depth-first in the order listFiles returns. Directories get an explicit entry
	 * ending in "/" before their children. For selrito_out/a/b.txt the entries are "selrito_out/",
	 * "selrito_out/a/" and "selrito_out/a/b.txt".
	 */
	private void zip(final ZipOutputStream zipOs, final String prefix, final File file) throws IOException {

		// A hidden or unreadable directory is skipped along with its whole subtree, since the
		// recursion never reaches its children.
		if (file.isHidden()) {

			getLog().warn("Skipping hidden file: " + file.getCanonicalPath());

			return;
		}

		if (!file.canRead()) {

			getLog().warn("Skipping non-readable file: " + file.getCanonicalPath());

			return;
		}

		getLog().debug("Adding to archive: " + file.getCanonicalPath());

		final String fileName = file.getName();

		if (file.isDirectory()) {

			zipOs.putNextEntry(new ZipEntry(prefix + fileName + "/"));
			// A directory entry carries no data, so it is closed right after it is opened.
			zipOs.closeEntry();

			for (final File childFile : file.listFiles()) {

				zip(zipOs, prefix + fileName + "/", childFile);
			}

		} else {

			zipOs.putNextEntry(new ZipEntry(prefix + fileName));

			try (InputStream is = new FileInputStream(file)) {

				IOUtils.copy(is, zipOs);
			}

			// Each file entry must be closed before the next putNextEntry call.
			zipOs.closeEntry();
		}
	}

	/**
	 * Returns the upload described by the JSON body of a 200 response. Any other status throws an
	 * unchecked exception.
	 */
	private ResponseParser.MyUpload sendArchive(final @Nullable String projectName, final File file, final @Nullable Map<String, String> attributes,
			final String endpoint) throws IOException, ParseException {

		Preconditions.checkNotNull(file, "file");
		Preconditions.checkNotNull(endpoint, "endpoint");

		if (!file.isFile()) {

			throw new FileNotFoundException(file.getCanonicalPath());
		}

		getLog().info("Sending to: " + endpoint);

		getLog().info("Using username: " + selritoUsername);
		getLog().info("Using projectName: " + projectName);
		getLog().info("Using file: " + file.getName());
		getLog().debug("File full path: " + file.getCanonicalPath());

		// The archive is sent from a copy under the same name in a new temporary directory. The
		// finally block deletes that directory whether the request succeeds or fails.
		final File tmpDir = Files.createTempDirectory("selrito").toFile();
		final File tmpFile = new File(tmpDir, file.getName());

		FileUtils.copyFile(file, tmpFile);

		final HttpClient httpClient = new DefaultHttpClient();

		try {
			final HttpPost httpPost = new HttpPost(endpoint);

			final FileBody archiveFileBody = new FileBody(tmpFile);
			final MultipartEntity entity = new MultipartEntity();

			entity.addPart("username", new StringBody(selritoUsername, StandardCharsets.UTF_8));
			entity.addPart("password", new StringBody(selritoPassword, StandardCharsets.UTF_8));
			// A null project name leaves the projectName part out of the request entirely.
			if (projectName != null) {
				entity.addPart("projectName", new StringBody(projectName, StandardCharsets.UTF_8));
			}
			entity.addPart("file", archiveFileBody);

			if (attributes != null) {

				for (final Map.Entry<String, String> entry : attributes.entrySet()) {

					final String key = entry.getKey();
					final String value = entry.getValue();

					if (value == null) {

						// The value is always null in this branch, so the warning ends in "null".
						getLog().warn("Skipping attribute." + key + ": " + value);

					} else {

						getLog().info("Using attribute." + key + ": " + value);

						entity.addPart("attribute." + key, new StringBody(value, StandardCharsets.UTF_8));
					}
				}
			}

			httpPost.setEntity(entity);

			getLog().info("Sending...");

			final HttpResponse response = httpClient.execute(httpPost);

			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();

			// Only status 200 counts as success. The reason phrase is appended to the message only
			// when it is not blank.
			if (statusCode != HttpStatus.SC_OK) {

				final String reasonPhrase = statusLine.getReasonPhrase();

				throw new RuntimeException(
						"Expected HTTP status: 200, but was: " + statusCode + (StringUtils.isBlank(reasonPhrase) ? "" : ", " + reasonPhrase));
			}

			// Uses the length of the original archive, which the copy matches.
			getLog().info(byteCountSentSuccessfully(file.length()));

			final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// The response body is read in full and closed before the connection manager is shut
			// down in the finally block.
			try (InputStream is = response.getEntity().getContent()) {

				IOUtils.copy(is, bos);
			}

			final String json = bos.toString(StandardCharsets.UTF_8);

			return ResponseParser.toUpload(json);

		} finally {

			httpClient.getConnectionManager().shutdown();

			FileUtils.forceDelete(tmpDir);
		}
	}

	/**
	 * Sends the credentials as a URL-encoded form to the upload's own endpoint. It only checks the
	 * status, and any value other than 200 throws an unchecked exception.
	 */
	private void processUpload(final String endpoint) throws IOException {

		getLog().info("Calling to process the upload: " + endpoint + "...");

		final HttpClient httpClient = new DefaultHttpClient();

		try {
			final HttpPost httpPost = new HttpPost(endpoint);

			final List<NameValuePair> params = Lists.newArrayList();

			params.add(new BasicNameValuePair("username", selritoUsername));
			params.add(new BasicNameValuePair("password", selritoPassword));

			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			final HttpResponse response = httpClient.execute(httpPost);

			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {

				throw new RuntimeException("Expected HTTP status: 200, but was: " + statusCode);
			}

		} finally {

			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Picks a wording based on the count. For example, 0 gives "0 byte sent successfully.", 1
	 * gives "One byte sent successfully." and 2048 gives "2048 bytes sent successfully.".
	 */
	private static String byteCountSentSuccessfully(final long fileLength) {

		final StringBuilder sb = new StringBuilder();

		if (fileLength == 0) {

			sb.append("0 byte");

		} else if (fileLength == 1) {

			sb.append("One byte");

		} else {

			sb.append(fileLength + " bytes");
		}

		return sb.append(" sent successfully.").toString();
	}
}
