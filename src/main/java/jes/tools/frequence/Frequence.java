package jes.tools.frequence;

import java.time.DayOfWeek;
import java.time.LocalDate;

/**
 * 某一频度下的一个数据期
 */
public class Frequence {

	private final LocalDate first;

	private final FrequenceType type;

	private Frequence(LocalDate first, FrequenceType type) {
		this.first = first;
		this.type = type;
	}

	/** dataDate 所在的数据期 */
	public static Frequence getInstance(String dataDate, FrequenceType type) {
		LocalDate d = LocalDate.parse(dataDate.substring(0, 10));
		switch (type) {
		case week:
			d = d.with(DayOfWeek.MONDAY);
			break;
		case month:
			d = d.withDayOfMonth(1);
			break;
		case quarter:
			d = LocalDate.of(d.getYear(), (d.getMonthValue() - 1) / 3 * 3 + 1, 1);
			break;
		case halfyear:
			d = LocalDate.of(d.getYear(), d.getMonthValue() <= 6 ? 1 : 7, 1);
			break;
		case year:
			d = LocalDate.of(d.getYear(), 1, 1);
			break;
		default:
			break;
		}
		return new Frequence(d, type);
	}

	/** 上一数据期 */
	public Frequence prev() {
		switch (type) {
		case week:
			return new Frequence(first.minusWeeks(1), type);
		case month:
			return new Frequence(first.minusMonths(1), type);
		case quarter:
			return new Frequence(first.minusMonths(3), type);
		case halfyear:
			return new Frequence(first.minusMonths(6), type);
		case year:
			return new Frequence(first.minusYears(1), type);
		default:
			return new Frequence(first.minusDays(1), type);
		}
	}

	/** 本数据期的首日，格式同 dataDate（yyyy-MM-dd） */
	public String getFirstDate(String dataDate) {
		return first.toString();
	}
}
