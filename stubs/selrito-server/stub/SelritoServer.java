/*
 * Stand-in for the Selrito server, which can't be had here: it serves, on loopback and with the
 * JDK alone, only the two calls that the plugin's send goal makes. Start it with:
 *
 *   java stubs/selrito-server/stub/SelritoServer.java <port> <username> <password> <storage dir>
 */
package stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SelritoServer {

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	public static void main(final String[] args) throws IOException {

		final HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));

		System.out.println("Listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts the server on the loopback port (0 for any free one), storing each upload in its own
	 * numbered folder of storageDir: archive.zip, upload.properties, and once processed, the
	 * archive's files unpacked.
	 */
	public static HttpServer start(final int port, final String username, final String password, final File storageDir) throws IOException {

		final AtomicInteger lastId = new AtomicInteger();

		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		server.createContext("/", exchange -> {

			final String path = exchange.getRequestURI().getPath();

			final byte[] body = exchange.getRequestBody().readAllBytes();

			final Map<String, String> params = new HashMap<>();

			int status = 404;
			String reply = "";

			try {

				if ("POST".equals(exchange.getRequestMethod()) && path.matches("/api/uploads/(new|\\d+)")) {

					final String id = path.substring("/api/uploads/".length());

					final boolean isNew = "new".equals(id);

					final byte[] archive = isNew //
							? parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body, params)
							: parseForm(body, params);

					if (!username.equals(params.remove("username")) || !password.equals(params.remove("password"))) {

						status = 401;

					} else if (isNew) {

						final String newId = Integer.toString(lastId.incrementAndGet());
						final File uploadDir = new File(storageDir, newId);

						Files.createDirectories(uploadDir.toPath());
						Files.write(new File(uploadDir, "archive.zip").toPath(), archive);

						final Properties properties = new Properties();

						properties.putAll(params);

						try (OutputStream os = new FileOutputStream(new File(uploadDir, "upload.properties"))) {

							properties.store(os, "upload " + newId);
						}

						status = 200;
						reply = "{\"id\":\"" + newId + "\"}";

					} else if (new File(storageDir, id + "/archive.zip").isFile()) {

						unzip(new File(storageDir, id + "/archive.zip"), new File(storageDir, id));

						status = 200;
					}
				}

			} catch (final IOException | RuntimeException e) {

				e.printStackTrace();

				status = 500;
			}

			System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);

			final byte[] replyBytes = reply.getBytes(UTF_8);

			exchange.sendResponseHeaders(status, replyBytes.length == 0 ? -1 : replyBytes.length);

			if (replyBytes.length != 0) {

				exchange.getResponseBody().write(replyBytes);
			}

			exchange.close();
		});

		server.start();

		return server;
	}

	/**
	 * Puts the text parts of a multipart/form-data body into params and returns the content of
	 * its file part, or null if it has none.
	 */
	private static byte[] parseMultipart(final String contentType, final byte[] body, final Map<String, String> params) {

		final String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+).*", "$1");

		byte[] file = null;

		for (final String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {

			final int headersEnd = part.indexOf("\r\n\r\n");

			final Matcher name = PART_NAME.matcher(part);

			if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {

				continue;
			}

			// The content ends with the CRLF that goes before the next boundary.
			final byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1);

			if (part.substring(0, headersEnd).contains("filename=")) {

				file = content;

			} else {

				params.put(name.group(1), new String(content, UTF_8));
			}
		}

		return file;
	}

	/**
	 * Puts the fields of a form-encoded body into params; there is no file in such a body.
	 */
	private static byte[] parseForm(final byte[] body, final Map<String, String> params) {

		for (final String field : new String(body, UTF_8).split("&")) {

			final String[] nameAndValue = field.split("=", 2);

			params.put(URLDecoder.decode(nameAndValue[0], UTF_8), nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], UTF_8));
		}

		return null;
	}

	/**
	 * Unpacks the archive into dir.
	 */
	private static void unzip(final File archive, final File dir) throws IOException {

		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(archive))) {

			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {

				final File file = new File(dir, entry.getName());

				if (entry.isDirectory()) {

					Files.createDirectories(file.toPath());

				} else {

					Files.createDirectories(file.getParentFile().toPath());
					Files.copy(zis, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
