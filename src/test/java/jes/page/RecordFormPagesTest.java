/*
 * Checks that each record-window endpoint returns a script holding the record's value, its field
 * group and the right buttons. record builds a template whose business table is renamed to the
 * template id, binds it to a flow, and inserts one record U<id> whose NAME is 张三. pk writes the
 * JSON body for the update and view requests but leaves it unclosed. EDIT and VIEW hold the checks
 * shared by editable and read-only pages, and each test adds strings specific to its endpoint.
 */
package jes.page;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.hamcrest.Matcher;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import jes.DisTestSupport;

/**
 * 记录窗口：新增、修改、查看页及按业务编号找记录的详情页的脚本带着记录的值、分组与按钮
 */
public class RecordFormPagesTest extends DisTestSupport {

	/** 模板 id（业务表名同模板号，主键 UU_ID，NAME 在“基本”组）、其流程 Fid 与一条记录 U+id（户名张三） */
	private String record(String id) {
		// The template is made in system R<RUN>. The trailing Y marks UU_ID as the key column, so
		// the record is found by UU_ID alone.
		template(id, "R" + RUN, "UU_ID:textfield:Y", "NAME:textfield", "ACCOUNT_NO:textfield", "TASK_NUMBER:textfield");
		// The rename relies on template having created table t_<id>. After this line and the
		// TABLE_NAME update, the business table name is the same as the template id.
		jdbc.execute("rename table t_" + id + " to " + id);
		jdbc.update("update dis_template_info set TABLE_NAME=? where TEMPLATE_ID=?", id, id);
		// Only NAME is placed in group 基本, so any title '基本' in a script comes from this column.
		jdbc.update("update dis_template_column set ITEM_GROUP='基本' where TEMPLATE_ID=? and COLUMN_ID='NAME'", id);
		jdbc.update("insert into dis_ext_single_config (TEMPLATE_ID, SINGLE_FLOW_ID) values (?, ?)", id, flow("F" + id));
		// ACCOUNT_NO A<id> and TASK_NUMBER T<id> are the values the QC0201 test looks the record
		// up by. Step fill matches the stepId the requests send.
		jdbc.update("insert into " + id + " (UU_ID, NAME, ACCOUNT_NO, TASK_NUMBER, DIS_DATA_DATE, DIS_BANK_ID, DIS_CURR_STEP)"
				+ " values (?, '张三', ?, ?, '2024-06-30', '100000', 'fill')", "U" + id, "A" + id, "T" + id);
		return id;
	}

	private MockHttpServletRequestBuilder json(String url, String f, String body) {
		return post(url).param("f", f).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	private String pk(String id) {
		// The object is left open, and every caller appends the closing brace.
		return "{\"templateId\":\"" + id + "\",\"ssId\":\"R" + RUN + "\",\"flowId\":\"F" + id + "\",\"stepId\":\"fill\","
				+ "\"fromStepId\":\"fill\",\"pkObject\":{\"UU_ID\":\"U" + id + "\"}";
	}

	private void expectScript(RequestBuilder request, Matcher<String> matcher) throws Exception {
		mvc.perform(request).andExpect(content().string(matcher));
	}

	/**
	 * For an editable page: the value 张三, the group title, the update URL, and both the save and
	 * the submit buttons.
	 */
	private static final Matcher<String> EDIT = allOf(containsString("value: \"张三\""), containsString("title: '基本'"),
			containsString("updateSingleSoloDataWrite.ajax"), containsString("{text: '保存'"), containsString("{text: '提交'"));

	/**
	 * For a read-only page: the value is shown with readOnly true and there is no save button.
	 */
	private static final Matcher<String> VIEW = allOf(containsString("value: \"张三\""), containsString("readOnly: true"),
			not(containsString("{text: '保存'")));

	@Test
	public void insertPageGroupsEmptyEditorsAndSavesNewRecords() throws Exception {
		String id = record("RI" + RUN);
		// The insert page has an empty NAME editor (value "") and saves through
		// singleSaveSoloDataWrite.ajax rather than the update URL.
		expectScript(get("/getSingleSoloInsertPage.ajax").param("f", "*.DIS0401").param("templateId", id).param("ssId", "R" + RUN)
				.param("flowId", "F" + id).param("stepId", "fill").param("fromStepId", "fill").param("bankId", "100000")
				.param("dataDate", "2024-06-30"), allOf(containsString("name: 'NAME', fieldLabel: '列NAME', value: \"\""),
				containsString("title: '基本'"), containsString("singleSaveSoloDataWrite.ajax"), containsString("{text: '提交'")));
	}

	@Test
	public void updatePageShowsTheRecord() throws Exception {
		String id = record("RU" + RUN);
		// dataKey joins key, date and bank with commas. For id RU<RUN> it is
		// "URU<RUN>,2024-06-30,100000".
		expectScript(json("/getSingleSoloUpdatePage.do", "*.DIS0401", pk(id) + "}"),
				allOf(EDIT, containsString("dataKey: 'U" + id + ",2024-06-30,100000'")));
	}

	@Test
	public void viewPageShowsTheRecordReadOnlyWithTheStepsActions() throws Exception {
		String id = record("RV" + RUN);
		// pkParams is built from pkObject as UU_ID = 'U<id>', and the fill step's submit action is
		// offered.
		expectScript(json("/getSingleViewPage.do", "*.DIS0401", pk(id) + "}"), allOf(VIEW,
				containsString("doAction('submit', '提交', 'N')"), containsString("pkParams: \"UU_ID = 'U" + id + "'")));
	}

	@Test
	public void qyzxViewPageShowsTheRecordReadOnly() throws Exception {
		String id = record("RQ" + RUN);
		// This is the same body sent under f QYZX.DIS0401, and only the read-only checks apply.
		expectScript(json("/getSingleViewPage.do", "QYZX.DIS0401", pk(id) + "}"), VIEW);
	}

	@Test
	public void grzhDetailEditsTheRecordOfItsUuId() throws Exception {
		String id = record("RG" + RUN);
		expectScript(get("/getDetailPanelByGRZH.do").param("f", "*.GRZH").param("TEMPLATE_ID", id).param("UU_ID", "U" + id)
				.param("OPERATE_TYPE", "edit").param("ssId", "R" + RUN).param("flowId", "F" + id).param("stepId", "fill")
				.param("fromStepId", "fill"), EDIT);
	}

	@Test
	public void qc0201DetailShowsTheRecordOfItsAccountAndTask() throws Exception {
		String id = record("RC" + RUN);
		// The values are positional, in the table's column order: account A<id>, task T<id>, date,
		// bank, flow F<id> and step fill.
		jdbc.update("insert into qc_pub_fb_account_base values (?, ?, '2024-06-30', '100000', ?, 'fill')", "A" + id, "T" + id, "F" + id);
		expectScript(get("/getDetailPanelByQC0201.do").param("f", "*.QC0001").param("TEMPLATE_ID", id).param("ACCOUNT_NO", "A" + id)
				.param("TASK_NUMBER", "T" + id).param("OPERATE_TYPE", "look"), allOf(VIEW, containsString("doAction('submit', '提交', 'N')")));
	}

	@Test
	public void messageRsgBookShowsTheRecordWithoutActions() throws Exception {
		String id = record("RM" + RUN);
		// This body has no flow or step, and the check requires that the script has no submit
		// action.
		expectScript(json("/getMessageRsgBook.do", "*.Q0001", "{\"templateId\":\"" + id + "\",\"pkObject\":{\"UU_ID\":\"U" + id + "\"}}"),
				allOf(VIEW, not(containsString("doAction('submit'"))));
	}

	@Test
	public void khfxDetailEditsTheRecordOfItsUuId() throws Exception {
		String id = record("RK" + RUN);
		// The KHFX endpoint takes lower-case parameter names and a separate tableName, which here
		// is the template id because of the rename in record.
		expectScript(get("/getDetailPanelByKHFX.do").param("f", "*.K02").param("templateId", id).param("tableName", id)
				.param("uuId", "U" + id).param("operaType", "edit").param("ssId", "R" + RUN).param("flowId", "F" + id)
				.param("stepId", "fill"), EDIT);
	}
}
