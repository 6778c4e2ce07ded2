package jes.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流工具
 */
public class InputStreamUtil {

	/** 读到流（或当前zip条目）的末尾 */
	public static byte[] inputStreamTOByte(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
