/*
 * Builds small zip files and checks that unzip recreates file contents and directories under a
 * destination that does not yet exist, while skipping entries whose path leads outside it.
 */
package com.brivinia.customer.product.start.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a zip of the given entries; a name ending in "/" is a directory entry. */
	File zip(String... names) throws IOException {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					// Each file entry holds its own name as UTF-8, so assertExtracted needs only
					// the name to check the content.
					out.write(name.getBytes(StandardCharsets.UTF_8));
				}
				out.closeEntry();
			}
		}
		return zip;
	}

	static void assertExtracted(File dest, String name) throws IOException {
		assertArrayEquals(name, name.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dest, name).toPath()));
	}

	@Test
	public void unzipsNestedFilesWithoutDirectoryEntries() throws IOException {
		File dest = new File(tmp.getRoot(), "out");
		// "a/b/c.txt" has no entries for a/ or a/b/, so unzip must create those parents itself;
		// "d/" must become an empty directory.
		ZipUtils.unzip(zip("a/b/c.txt", "d/", "top.txt").getPath(), dest.getPath());
		assertExtracted(dest, "a/b/c.txt");
		assertTrue(new File(dest, "d").isDirectory());
		assertExtracted(dest, "top.txt");
	}

	@Test
	public void skipsEntriesOutsideTheDestination() throws IOException {
		File dest = new File(tmp.getRoot(), "out");
		// "../evil.txt" would land in the temp root; it must not be written, and skipping it must
		// not stop "ok.txt" from being extracted.
		ZipUtils.unzip(zip("../evil.txt", "ok.txt").getPath(), dest.getPath());
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertExtracted(dest, "ok.txt");
	}
}
