package io.selrito.logs;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Loads a selrito_out directory by reading every entry beneath it that is not a directory.
 */
public final class SelritoOutLoader {

	private final File selritoOutDir;

	public SelritoOutLoader(final File selritoOutDir) {

		this.selritoOutDir = Preconditions.checkNotNull(selritoOutDir, "selritoOutDir");
	}

	/**
	 * Reads the whole directory, throwing IOException at the first entry that cannot be opened or
	 * read, such as a dangling symbolic link.
	 */
	public SelritoOut getSelritoOut() throws IOException {

		// The stream holds directory handles open until closed; links are not followed, so a
		// dangling link reaches the read below.
		try (Stream<Path> paths = Files.walk(selritoOutDir.toPath())) {

			for (final Path path : (Iterable<Path>) paths::iterator) {

				if (!Files.isDirectory(path)) {

					try (InputStream is = Files.newInputStream(path)) {

						is.transferTo(OutputStream.nullOutputStream());
					}
				}
			}

		} catch (final UncheckedIOException e) {

			// Errors met during the walk arrive wrapped unchecked; unwrapping keeps the declared
			// IOException.
			throw e.getCause();
		}

		return new SelritoOut();
	}
}
