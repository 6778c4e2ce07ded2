package jes.utils;

/**
 * JavaBean 属性复制
 */
public class BeanUtil {

	public static void copyProperties(Object source, Object target) {
		org.springframework.beans.BeanUtils.copyProperties(source, target);
	}
}
