/*
 * Checks the DevportalUtil metadata exports into a JUnit temporary directory, and the script
 * export callback's output. setUp loads page F1 of dev1 linked to A1/U1, a cloud owned by
 * ORITENENTISV, app A1 and page F1 with names in two languages, and script S1. Each export writes
 * under a metadata subfolder of the path it is given, which files lists.
 */
package kd.bos.devportal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Driver;
import kd.bos.host.HostView;

class ExportTest {
	/**
	 * JUnit injects a new temporary directory for each test.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void setUp() {
		Driver.load(JSON.parseObject("{ context: { isv: 'dev1' },"
				+ " data: { bos_formmeta: [ { id: 'F1', number: 'dev1_page', isv: 'dev1' } ],"
				+ "   bos_devportal_unitrelform: [ { id: 'R1', bizapp: 'A1', bizunit: 'U1', form: 'F1' } ],"
				+ "   bos_devportal_bizcloud: [ { id: 'C1', number: 'dev1_cloud', isv: '" + DevportalUtil.ORITENENTISV + "', name: { zh_CN: '云', en_US: 'Cloud' } } ],"
				+ "   ide_pluginscript: [ { id: 'S1', txt_scriptnumber: 'Dev1_Script', txt_scriptcontext_tag: 'var a = 1;' } ] },"
				+ " metadata: { apps: [ { id: 'A1', number: 'dev1_app', isv: 'dev1', name: { zh_CN: '应用', en_US: 'App' } } ],"
				+ "   forms: [ { id: 'F1', number: 'dev1_page', modelType: 'BillFormModel', name: { zh_CN: '页面', en_US: 'Page' } } ] } }"));
	}

	/**
	 * Returns the file names in sub/metadata, sorted so the comparison does not depend on listing
	 * order. The try-with-resources closes the directory stream.
	 */
	private List<String> files(String sub) throws IOException {
		try (Stream<Path> paths = Files.list(dir.resolve(sub).resolve("metadata"))) {
			return paths.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void exportsWriteTheMainFileAndChineseAlwaysOtherLanguagesOnlyForOwnExports() throws IOException {
		// An EXPORT_PAGE export writes the .dym main file plus one .dymx for each language, en_US
		// and zh_CN.
		DevportalUtil.expFormMetadata("F1", dir.resolve("page").toString(), DevportalUtil.EXPORT_PAGE);
		assertEquals(List.of("dev1_page.dym", "dev1_page.en_US.dymx", "dev1_page.zh_CN.dymx"), files("page"));
		// The main file holds the page's model type from the metadata.
		assertTrue(Files.readString(dir.resolve("page/metadata/dev1_page.dym")).contains("\"modelType\":\"BillFormModel\""));
		// A CHECKIN_PAGE export writes only the zh_CN language file besides the main file.
		DevportalUtil.expFormMetadata("F1", "A1", "U1", dir.resolve("checkin").toString(), DevportalUtil.CHECKIN_PAGE);
		assertEquals(List.of("dev1_page.dym", "dev1_page.zh_CN.dymx"), files("checkin"));
		// F1 is linked to A1, not A2, so this export writes nothing, not even the folder.
		DevportalUtil.expFormMetadata("F1", "A2", "U1", dir.resolve("other").toString(), DevportalUtil.EXPORT_PAGE);
		assertTrue(Files.notExists(dir.resolve("other")));

		// The app export writes the .appx main file and both language files.
		DevportalUtil.expAppMetadata("A1", dir.resolve("app").toString(), DevportalUtil.EXPORT_APP);
		assertEquals(List.of("dev1_app.appx", "dev1_app.en_US.appx", "dev1_app.zh_CN.appx"), files("app"));
		// the cloud belongs to the built-in developer: no other languages
		DevportalUtil.expCloudMetadata("C1", dir.resolve("cloud").toString(), DevportalUtil.EXPORT_CLOUD);
		assertEquals(List.of("dev1_cloud.cldx", "dev1_cloud.zh_CN.cldx"), files("cloud"));
		// The file name is the script number in lower case, while the number element inside keeps
		// its case.
		DevportalUtil.expScriptMeta("S1", dir.resolve("script").toString());
		assertEquals("<DeployScript><Script><number>Dev1_Script</number><context>var a = 1;</context></Script></DeployScript>",
				Files.readString(dir.resolve("script/metadata/dev1_script.ks")));
	}

	@Test
	void exportScriptCallBackOpensTheFileAndReturnsOrTipsInTheIde() {
		List<String> out = new ArrayList<>();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devportal_scriptlist");
		// From the script list form, the callback opens a download URL with any numeric id and the
		// script number plus .ks as its name, then returns EXPORT_SUCCESS and closes.
		DevportalUtil.exportScriptCallBack("S1", new HostView("list", parameter, null, out));
		assertTrue(out.get(0).matches("list \\[openUrl] tempfile/download\\.do\\?id=\\d+&name=Dev1_Script\\.ks"), out::toString);
		assertEquals(List.of("list [returnData] EXPORT_SUCCESS", "list [close] "), out.subList(1, 3));

		out.clear();
		parameter.setFormId("bos_devp_script_ide");
		// From the script IDE form, the second line shows a float tip and only two lines are
		// written, with no return or close.
		DevportalUtil.exportScriptCallBack("S1", new HostView("ide", parameter, null, out));
		assertTrue(out.get(1).startsWith("ide [action] OPENFLOATTIPINFO {") && out.get(1).contains("\"isShow\":\"true\""), out::toString);
		assertEquals(2, out.size(), out::toString);
	}
}
