/*
 * Starts the stub ESP server once for the whole class as a child JVM whose tokens live 6 s, and
 * waits until its log says it is listening. Each test then drives RestClientAPI against that
 * server. Tests share the client singleton and the server's in-memory data, so each test posts
 * under its own /t/ path.
 */
package com.cs.core.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs RestClientAPI, configured by the shipped EEConfig/EE_ESP_RestInfo.xml, against the ESP
 * stand-in in stubs/, started here with tokens that live 6 s.
 */
class RestClientAPITest {

	private static Process esp;

	/**
	 * Receives the server's merged stdout and stderr, including one "METHOD path status" line per
	 * request.
	 */
	private static File espLog;

	@BeforeAll
	static void startEsp() throws Exception {
		espLog = File.createTempFile("esp", ".log");
		// The same JDK's launcher runs the single source file; "6" is the token lifetime in
		// seconds.
		esp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EspServer.java", "6")
				.redirectErrorStream(true).redirectOutput(espLog).start();
		// Polls every 200 ms and gives up after 150 tries, about 30 s.
		for (int i = 0; !new String(Files.readAllBytes(espLog.toPath())).contains("listening"); i++) {
			assertNotEquals(150, i, "ESP stand-in did not start");
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stopEsp() {
		esp.destroy();
	}

	/**
	 * Counts only successful requests; for example "POST /base/token 200" matches, while a 401
	 * answer does not.
	 */
	private static long calls(String path) throws Exception {
		return Files.readAllLines(espLog.toPath()).stream().filter(l -> l.contains(" " + path + " 200")).count();
	}

	@Test
	void readsSettingsFromWorkingDirectory() {
		RestClientAPI api = RestClientAPI.getInstance();
		assertEquals("http://localhost:18931", api.getESP_HOST());
		assertEquals("ee-client", api.param("client_id"));
		assertEquals("ee-user", api.param("username"));
		assertEquals("ee-secret", api.param("password"));
		assertNull(api.param("esp_host"));
	}

	@Test
	void getTokenIssuesRenewsAndReissues() throws Exception {
		RestClientAPI api = RestClientAPI.getInstance();
		api.getToken();
		// Sleeping the full lifetime expires the token, whether this call or an earlier test
		// obtained it.
		Thread.sleep(6000);
		// Counting before the call isolates the single issue that the next getToken must cause.
		long issues = calls("/base/token");
		String issued = api.getToken();
		assertEquals(issues + 1, calls("/base/token"));
		assertEquals(404, RestClientAPI.getHttpCode("/base/exists/t/none"));	// the stand-in takes it
		assertEquals(issued, api.getToken());

		Thread.sleep(2500);	// fewer than 5 s left
		long renews = calls("/base/renew/");
		String renewed = api.getToken();
		assertNotEquals(issued, renewed);
		assertEquals(renews + 1, calls("/base/renew/"));

		Thread.sleep(5500);	// 1 s or less left
		assertNotEquals(renewed, api.getToken());
		assertEquals(issues + 2, calls("/base/token"));
	}

	/**
	 * A plain POST is echoed with its content type and kept for a later GET. The /gz/ answer is
	 * compressed, so getting the plain text back shows that the client inflates it. A GET of a
	 * path never posted answers 404, which the test expects to surface as a RuntimeException.
	 */
	@Test
	void postSendsJsonAndTextAndGetReadsItBack() throws Exception {
		JSONObject json = new JSONObject().put("name", "王小明");
		assertEquals("王小明", new JSONObject(RestClientAPI.post("/t/json", json)).getString("name"));
		assertEquals("純文字", RestClientAPI.post("/t/text", "純文字"));
		assertEquals("壓縮", RestClientAPI.post("/gz/text", "壓縮"));	// answered gzip-compressed
		assertEquals("純文字", RestClientAPI.get("/t/text"));
		assertThrows(RuntimeException.class, () -> RestClientAPI.get("/t/none"));
	}

	@Test
	void getHttpCodeTellsKeptFromMissing() throws Exception {
		RestClientAPI.post("/t/kept", "x");
		// /base/exists/t/kept is looked up as /t/kept, which the post above stored.
		assertEquals(201, RestClientAPI.getHttpCode("/base/exists/t/kept"));
		assertEquals(404, RestClientAPI.getHttpCode("/base/exists/t/missing"));
	}

	@Test
	void postRetBinReturnsTheBytes() throws Exception {
		// The server echoes the posted body, so the bytes equal the text's UTF-8 encoding.
		assertArrayEquals("bin".getBytes(StandardCharsets.UTF_8), RestClientAPI.post_ret_bin("/t/bin", "bin"));
	}

	@Test
	void postFormUploadsFileAndBytes(@TempDir Path dir) throws Exception {
		// "file content" is 12 bytes, the file_size expected below; the byte array below is 3.
		File file = Files.write(dir.resolve("a.txt"), "file content".getBytes(StandardCharsets.UTF_8)).toFile();
		JSONObject form = new JSONObject().put("kind", "doc");
		JSONObject answer = new JSONObject(RestClientAPI.post_form("/t/form-file", form, file));
		assertEquals("doc", answer.getString("kind"));
		assertEquals(12, answer.getInt("file_size"));
		assertEquals("file content", RestClientAPI.get("/t/form-file"));
		assertEquals(3, new JSONObject(RestClientAPI.post_form("/t/form-bin", form, new byte[] { 1, 2, 3 })).getInt("file_size"));
	}

	@Test
	void pingAnswers() throws Exception {
		// /base/ping answers fixed text, so any non-empty reply passes.
		assertFalse(RestClientAPI.ping().isEmpty());
	}
}
