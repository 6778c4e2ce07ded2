package jes.dis.model;

import java.util.Map;

/**
 * 以 Spring bean 实现的列校验（字典 DIS_VALIDATION 中 V1=service 的项，V2 为 bean 名）
 */
public interface BaseVerify {

	/** 返回错误信息，通过时为 null 或空 */
	String verify(Map<String, Object> data, String columnId);
}
