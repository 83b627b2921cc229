/*
 * Calls each RestClientAPI service once and prints each result, in an order where later calls read
 * what earlier ones stored. The kept-path check follows the text post to /demo/note, and the GET
 * of /demo/upload follows the file upload there. A temporary file is written, uploaded as a form
 * part, and deleted at the end.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;

import com.cs.core.rest.RestClientAPI;

/**
 * Calls each service of RestClientAPI once against the ESP host in EEConfig/EE_ESP_RestInfo.xml
 * and prints what comes back.
 */
public class EspExample {

	public static void main(String[] args) throws Exception {
		RestClientAPI api = RestClientAPI.getInstance();
		System.out.println("ESP host: " + api.getESP_HOST() + ", client_id: " + api.param("client_id"));
		System.out.println("ping: " + RestClientAPI.ping());
		System.out.println("token (the first takes 20 s): " + api.getToken());
		System.out.println("post JSON: " + RestClientAPI.post("/demo/order", new JSONObject().put("id", 7).put("item", "紙箱")));
		System.out.println("post text: " + RestClientAPI.post("/demo/note", "hello ESP"));
		System.out.println("get: " + RestClientAPI.get("/demo/order"));
		// Against the stub server, this answers 201 only because the post above kept /demo/note;
		// the next path was never posted, so it answers 404.
		System.out.println("code of a kept path: " + RestClientAPI.getHttpCode("/base/exists/demo/note"));
		System.out.println("code of a missing path: " + RestClientAPI.getHttpCode("/base/exists/demo/none"));
		System.out.println("post_ret_bin: " + Arrays.toString(RestClientAPI.post_ret_bin("/demo/bin", "ABC")));
		File file = File.createTempFile("esp-demo", ".txt");
		Files.write(file.toPath(), "uploaded file".getBytes("UTF-8"));
		JSONObject form = new JSONObject().put("owner", "demo");
		System.out.println("post_form file: " + RestClientAPI.post_form("/demo/upload", form, file));
		System.out.println("get the file back: " + RestClientAPI.get("/demo/upload"));
		System.out.println("post_form bytes: " + RestClientAPI.post_form("/demo/bytes", form, new byte[] { 1, 2, 3, 4 }));
		file.delete();
	}
}
