/*
 * Tests the text-replacing and file-searching helpers against real files in a temporary folder.
 * file writes UTF-8 text and read reads it back, so each test compares the whole file after one
 * call.
 */
package com.brivinia.customer.product.start.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File file(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		// Files.write overwrites, so reusing a name within a test replaces the earlier content.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void replaceTextReplacesTheFirstMatchOnly() throws IOException {
		File file = file("a.js", "登录方式 loginType: 1, loginType: 1");
		FileUtils.replaceText(file.getPath(), "\\d", "2");
		// Only the first digit changes; the Chinese prefix checks that the file round-trips as
		// UTF-8.
		assertEquals("登录方式 loginType: 2, loginType: 1", read(file));

		// An empty path and a missing file must both return without throwing, and the missing file
		// must not be created.
		FileUtils.replaceText("", "\\d", "2");
		File missing = new File(tmp.getRoot(), "missing.js");
		FileUtils.replaceText(missing, "\\d", "2");
		assertFalse(missing.exists());
	}

	@Test
	public void replaceTextAllReplacesEveryMatchWithGroupReference() throws IOException {
		File file = file("a.js", "{loginType: 1,x:1}{loginType:1}");
		// The pattern has one group, so "$12" reads as group 1 followed by a literal 2; \s? lets
		// "loginType: 1" and "loginType:1" both match while "x:1" stays.
		FileUtils.replaceTextAll(file, "(loginType\\s?:\\s?)\\d", "$12");
		assertEquals("{loginType: 2,x:1}{loginType:2}", read(file));
	}

	@Test
	public void replaceTextAllWithMapAppliesEntriesInOrderLineByLine() throws IOException {
		File file = file("a.txt", "ab\nba");
		Map<String, String> replaceMap = new LinkedHashMap<>();
		replaceMap.put("a", "b");
		replaceMap.put("b", "c");
		FileUtils.replaceTextAll(file, replaceMap);
		String lineSeparator = System.lineSeparator();
		// Worked example: entries apply in insertion order on each line, so "ab" becomes "bb" then
		// "cc"; every line gains the system separator, including the last, which had none.
		assertEquals("cc" + lineSeparator + "cc" + lineSeparator, read(file));
	}

	@Test
	public void searchFileFindsByNamePattern() throws IOException {
		// Exactly eight alphanumerics must sit between "bundle." and ".js", so "app.bundle.js"
		// never matches.
		String regex = "^app\\.bundle\\.[a-zA-Z0-9]{8}\\.js$";
		File bundle = file("app.bundle.1a2b3c4d.js", "");
		file("app.bundle.js", "");
		assertEquals(bundle, FileUtils.searchFile(tmp.getRoot().getPath(), regex));
		// An empty folder and a folder that does not exist both give null.
		assertNull(FileUtils.searchFile(tmp.newFolder().getPath(), regex));
		assertNull(FileUtils.searchFile(new File(tmp.getRoot(), "missing").getPath(), regex));
	}
}
