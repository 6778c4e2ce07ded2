package jes.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具，日期为 yyyy-MM-dd 字符串
 */
public class DateUtil {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public static String getToday() {
		return LocalDate.now().format(DAY);
	}

	public static String getNowTime() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	public static String getShortTimeStamp() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS"));
	}

	/** date 偏移 days 天 */
	public static String getNextOffsetDay(int days, String date) {
		return LocalDate.parse(date.substring(0, 10), DAY).plusDays(days).format(DAY);
	}
}
