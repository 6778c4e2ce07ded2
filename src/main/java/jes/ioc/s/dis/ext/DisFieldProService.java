/*
 * Marks a field's settings map in place: hiddenField sets hidden to true and disabledField sets
 * readOnly to true; neither clears the other flag.
 */
package jes.ioc.s.dis.ext;

import java.util.Map;

import org.springframework.stereotype.Service;

/**********************************************************************
 * @articleName 数据录入配置
 * **********************************************************************
 */
@Service
public class DisFieldProService {

	/***
	 * <p>
	 * Title:字段隐藏
	 * </p>
	 */
	public void hiddenField(Map<String, Object> vo) {
		vo.put("hidden", true);
	}

	/***
	 * <p>
	 * Title: 字段可编辑性控制
	 * </p>
	 */
	public void disabledField(Map<String, Object> vo) {
		vo.put("readOnly", true); // 字段不可编辑
	}
	
}
