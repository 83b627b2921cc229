package com.cs.base.utility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 路徑相關常數與檔案讀取
 */
public class ASPathConst {

	/**
	 * Returns the text of the file, read as UTF-8. A relative path is taken from the working
	 * directory.
	 */
	public static String loadFile(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
