/*
 * Pairs a template's business key names with submitted values by position and returns them as a
 * map.
 */
package jes.ioc.entity.dis.ext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.ioc.entity.dis.DisTemplateInfo;

/**********************************************************************
 * @articleName 单一模板工具类
 * **********************************************************************
 */
public class DisExtSingleUtil {
	
	/***
	 *<p>Title: getDataKeyMap</p>
	 * <p>Description:返回业务主键与取值对应的map </p>
	 *@param info
	 *@param checkValue
	 *@return
	 */
	public static Map<String,Object> getDataKeyMap(DisTemplateInfo info,String [] checkValue){
		List<String> pks = info.getBusinessKeys();
		Map<String,Object> maps = new HashMap<String, Object>();
		// If the counts differ, the map comes back empty rather than partly filled; two keys with
		// three values gives {}.
		if(pks.size() != checkValue.length){
			return maps;
		}else{
			// Keys [A,B] with values ["1","2"] give {A=1,B=2}, and a repeated key keeps its later
			// value.
			for(int i = 0; i < pks.size(); ++i){
				maps.put(pks.get(i), checkValue[i]);
			}
		}
		return maps;
	}
	
}
