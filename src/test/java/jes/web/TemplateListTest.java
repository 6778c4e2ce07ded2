/*
 * Tests that the single-table template list endpoint returns both templates sharing one ssId, with
 * a count of 2, and reports the flow id configured in dis_ext_single_config for the matching
 * template.
 */
package jes.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.hamcrest.Matchers;
import org.junit.Test;

import jes.DisTestSupport;

/**
 * 单表模板清单：同一体系的模板及其配置的流程
 */
public class TemplateListTest extends DisTestSupport {

	@Test
	public void listsTemplatesOfSsIdWithTheirFlow() throws Exception {
		// Every id below carries the RUN suffix, so the ssId filter and the expected ids all name
		// the same rows.
		String ssId = "L" + RUN;
		template("LA" + RUN, ssId, "A:textfield:Y");
		template("LB" + RUN, ssId, "A:textfield:Y");
		// Only LB gets a flow row, so the last assertion can pick it out by templateId and expect
		// F plus RUN.
		jdbc.update("insert into dis_ext_single_config (TEMPLATE_ID, SINGLE_FLOW_ID) values (?, ?)", "LB" + RUN, "F" + RUN);

		// A page of start 0 and limit 20 holds both templates, so templateCount and tempList both
		// reflect two entries.
		mvc.perform(get("/getSingleTemplateList.ajax").param("f", "*.DIS0401").param("start", "0").param("limit", "20")
				.param("ssId", ssId))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.templateCount").value(2))
				.andExpect(jsonPath("$.tempList[*].templateId", Matchers.containsInAnyOrder("LA" + RUN, "LB" + RUN)))
				.andExpect(jsonPath("$.tempList[?(@.templateId=='LB" + RUN + "')].singleFlowId").value("F" + RUN));
	}
}
