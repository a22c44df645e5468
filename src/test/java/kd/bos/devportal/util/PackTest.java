/*
 * Tests DevportalUtil's packing and unpacking of zip files against files it writes under a fresh
 * JUnit temporary directory. The helper file() writes each file with its own relative path as its
 * content, and entries() lists a zip's entry names in sorted order, so the assertions compare
 * whole name lists without depending on the order entries were written. The packing tests check
 * which files each kind of zip takes in and how its entries are named. The last test checks that
 * unZipSingleFile extracts beside the zip on success and otherwise returns "" with a message under
 * "error".
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class PackTest {
	@TempDir
	Path dir;

	private Path file(String path) throws IOException {
		// Parent folders are created first because Files.writeString does not create them; the
		// returned path is the one written.
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, path);
	}

	private static List<String> entries(Path zip) throws IOException {
		// The try-with-resources closes the zip before returning, and the names are sorted because
		// the expected lists are written in alphabetical order.
		try (ZipFile file = new ZipFile(zip.toFile())) {
			List<String> names = new ArrayList<>();
			file.stream().forEach(entry -> names.add(entry.getName()));
			Collections.sort(names);
			return names;
		}
	}

	@Test
	void packageZipHoldsTheRootFilesTheAppZipsAndTheResourceFolders() throws IOException {
		file("pkg/kdpkgs.xml");
		file("pkg/appInfo.xml");
		// Both app zips exist, but only app1 is named on the next line, so dm/app2.zip must be
		// left out of the package.
		file("pkg/dm/app1.zip");
		file("pkg/dm/app2.zip");
		file("pkg/jar/lib1.zip");
		file("pkg/resource/custom/c1.zip");
		// The package is written into the package folder itself as mypkg.zip, and it does not
		// appear among its own entries.
		DevportalUtil.zipFiles(List.of("app1"), dir.resolve("pkg").toString(), "mypkg");
		assertEquals(List.of("appInfo.xml", "dm/app1.zip", "jar/lib1.zip", "kdpkgs.xml", "resource/custom/c1.zip"),
				entries(dir.resolve("pkg/mypkg.zip")));
	}

	@Test
	void dmZipNamesEntriesFromTheDatamodelFolderJsonFilesIncluded() throws IOException {
		String app = "datamodel/1.0/main/app";
		file(app + "/metadata/page.dymx");
		file(app + "/metadata/page.json");
		// a.sql lies inside the folder and is also passed as an extra file, yet the expected list
		// holds it only once.
		Path extra = file(app + "/dbschema/a.sql");
		DevportalUtil.zipFiles("app", dir.resolve(app).toString(), List.of(extra.toFile()));
		assertEquals(List.of(app + "/dbschema/a.sql", app + "/metadata/page.dymx", app + "/metadata/page.json"),
				entries(dir.resolve(app + "/app.zip")));
	}

	@Test
	void zipFileWithAPathSignNamesWebFilesFromWebappAndJsonFilesFromTheSign() throws IOException {
		file("schemasource/sch1/webapp/isv/dev1/x.js");
		file("schemasource/sch1/meta/s.json");
		Path zip = dir.resolve("custom.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// The one-element array holds the schema folder, and the entries are named relative to
			// it: meta/s.json, not schemasource/sch1/meta/s.json.
			DevportalUtil.zipFile(JSONArray.parseArray("['" + dir.resolve("schemasource/sch1") + "']"), out, "sch1");
		}
		assertEquals(List.of("meta/s.json", "webapp/isv/dev1/x.js"), entries(zip));
	}

	@Test
	void recursiveFilesListsEveryFileBelowAndNothingForAnEmptyFolder() throws IOException {
		Path a = file("tree/a.txt");
		Path b = file("tree/sub/b.txt");
		// The list passed in is the one filled and returned; the expected paths are canonical, so
		// a temporary directory reached through a link still compares equal.
		List<String> found = DevportalUtil.recursiveFiles(dir.resolve("tree").toString(), new ArrayList<>());
		Collections.sort(found);
		assertEquals(List.of(a.toFile().getCanonicalPath(), b.toFile().getCanonicalPath()), found);
		Files.createDirectories(dir.resolve("empty"));
		assertEquals(List.of(), DevportalUtil.recursiveFiles(dir.resolve("empty").toString(), new ArrayList<>()));
	}

	/**
	 * Writes a zip whose entries each hold their own name as content; a name ending in "/" is a
	 * folder entry.
	 */
	private Path zip(String name, String... entries) throws IOException {
		Path zip = dir.resolve(name);
		Files.createDirectories(zip.getParent());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes());
				out.closeEntry();
			}
		}
		return zip;
	}

	@Test
	void unZipSingleFileExtractsBesideTheZipAndRefusesEntriesOutsideIt() throws IOException {
		JSONObject result = new JSONObject();
		Path ok = zip("in/ok.zip", "a/", "a/b.txt");
		assertEquals(ok.getParent().toString(), DevportalUtil.unZipSingleFile(ok.toString(), result));
		assertEquals("a/b.txt", Files.readString(dir.resolve("in/a/b.txt")));
		assertTrue(result.isEmpty());

		// "../evil.txt" resolved from the in folder would be dir/evil.txt, outside the target,
		// which is why the next checks expect an error and no such file.
		Path evil = zip("in/evil.zip", "../evil.txt");
		assertEquals("", DevportalUtil.unZipSingleFile(evil.toString(), result));
		assertEquals("导入时出错: Zip entry is outside of the target dir: ../evil.txt", result.getString("error"));
		assertTrue(Files.notExists(dir.resolve("evil.txt")));

		// A one-byte file with a .rar name, which must be refused with the zip-only message.
		try (OutputStream out = Files.newOutputStream(dir.resolve("in/x.rar"))) {
			out.write(1);
		}
		assertEquals("", DevportalUtil.unZipSingleFile(dir.resolve("in/x.rar").toString(), result));
		assertEquals("导入的文件应该是zip文件。", result.getString("error"));
		// The same result object is reused, so each error replaces the previous one under the same
		// key.
		assertEquals("", DevportalUtil.unZipSingleFile(dir + File.separator + "none.zip", result));
		assertTrue(result.getString("error").startsWith("无法读取需导入的文件"));
	}
}
