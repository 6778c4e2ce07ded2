package jes.utils;

import java.io.File;

import jes.pub.runtime.JesConfig;

/**
 * 文件工具
 */
public class FileUtil {

	/** 临时目录（设置 jes.temp.dir），不存在时创建 */
	public static String getJesTempDir() {
		String dir = JesConfig.getSetting("jes.temp.dir", System.getProperty("java.io.tmpdir"));
		new File(dir).mkdirs();
		return dir;
	}
}
