/*
 * Exercises the plan, history and business-field helpers on forms run by the host, which starts
 * once before any test. The init helper opens a form, fires the customtda init event and reads
 * back the JSON the form produced. The page-range test fires startExtract the same way and then
 * looks up the stored task row through IeSamples. Sample plans, history records and contract PDFs
 * all come from IeSamples. As the last assertion shows, plan(false, false) gives a plan with no
 * extraction configuration ticked.
 */
package kd.ai.cvp.utils;

import static kd.ai.cvp.plugin.ie.IeSamples.open;
import static kd.ai.cvp.plugin.ie.IeSamples.start;
import static kd.ai.cvp.plugin.tda.TdaSamples.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.plugin.ie.IeSamples;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** 方案/关联配置界面的公共方法；提取范围（页码选择）、方案提取类型的规则 */
class IeUtilsTest {

    /**
     * Runs once for the whole class, before any form is opened or any DB id is generated.
     */
    @BeforeAll
    static void boot() {
        Host.start();
    }

    /**
     * Opens the form, sends the init event on the customtda control and returns the JSON that
     * TdaSamples.data reads back for that event.
     */
    private static JSONObject init(FormShowParameter param) {
        FormView view = Forms.open(param, null);
        view.customEvent("customtda", "init", "");
        return (JSONObject) data(view, "init");
    }

    @Test
    void showParametersAndBusinessFieldHelpers() {
        DynamicObject plan = IeSamples.plan(true, false);
        JSONObject test = init(CommonUtil.getTestShowParameter((Long) plan.getPkValue()));
        // The test form must report view type ie_test_task and list the sample plan first, under
        // the name 合同提取.
        assertEquals("ie_test_task/合同提取", test.getString("viewType") + "/" + test.getJSONArray("planList").getJSONObject(0).getString("planName"));
        // Stores a history record with status error, bill id 9 and entity demo_contract. Its
        // primary key feeds getHistoryShowParameter, which must expose bill id 9 and bill number
        // HT-9 as custom params.
        long id = (Long) IeSamples.history(String.valueOf(DB.genLongId("test")), plan, "error", 0, 9L, "", "demo_contract").getPkValue();
        FormShowParameter history = IeUtils.getHistoryShowParameter(id);
        assertEquals("9/HT-9", history.getCustomParam("billid") + "/" + history.getCustomParam("ie_bill_number"));
        assertEquals("error", init(history).getJSONObject("showData").getJSONObject("extractData").getString("status"));

        Map<String, Object> text = node(-9, "demo_contract", "billno", "单据编号");
        Map<String, Object> entry = node(3, "entryentity", "goods", "物料");
        // Three nodes are passed in: a type -9 header field, a type 3 field of entryentity, and a
        // type 2 field with an empty entry. Only the first two come back, with the entry field
        // keyed as entryentity.goods, so the type 2 node is dropped.
        List<Map<String, String>> fields = IeUtils.createBusinessFields("demo_contract", "示例合同", Arrays.asList(text, entry, node(2, "", "qty", "数量")));
        assertEquals("[{billno=单据编号}, {entryentity.goods=物料}]", fields.toString());
        // With an empty second argument, the list for demo_contract must still include its billno
        // field.
        assertTrue(IeUtils.getBusinessFieldsList(EntityMetadataCache.getDataEntityType("demo_contract"), "").toString().contains("billno="));

        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        view.getModel().setValue("taskid", "1");
        // After setValue on taskid, setDataChangeFalse must leave that property unmarked as
        // business-changed, checked through the property's ordinal in the entity state.
        IeUtils.setDataChangeFalse(view, "taskid");
        assertFalse(view.getModel().getDataEntity().getDataEntityState().isBizChanged(view.getModel().getDataEntityType().getProperty("taskid").getOrdinal()));
    }

    @Test
    void llmPromptKeepsCommasInFieldTexts() {
        DynamicObject plan = IeSamples.plan(false, true);
        // Commas are placed in both the description and the output requirement. They must reach
        // the prompt unchanged, inside the braces.
        for (DynamicObject row : plan.getDynamicObjectCollection("llmentryentity")) {
            row.set("llmexdescription", "编号, 名称");
            row.set("llmoutput", "原文,不改写");
        }
        String prompt = CommonUtil.getFieldParam(plan);
        // Header fields are labelled 字段1… directly. Entry fields carry the entry caption 标的明细 as a
        // prefix, and in the entry form the type label has no field number.
        assertTrue(prompt.contains("字段1名称：{合同编号}。字段1类型：{文本}、字段1描述与提取要求：{编号, 名称}、字段1输出结果要求：{原文,不改写}、"), prompt);
        assertTrue(prompt.contains("标的明细-字段1名称：{标的物名称}。字段类型：{文本}、标的明细-字段1描述与提取要求：{编号, 名称}、标的明细-字段1输出结果要求：{原文,不改写}、"), prompt);
    }

    /**
     * Builds one field node with the four keys handed to createBusinessFields.
     */
    private static Map<String, Object> node(int type, String entry, String name, String caption) {
        Map<String, Object> m = new HashMap<>();
        m.put("fieldType", type);
        m.put("entryEntity", entry);
        m.put("fieldName", name);
        m.put("fieldCaption", caption);
        return m;
    }

    @Test
    void pageSelectionAndPlanExtractType() throws Exception {
        String url = IeSamples.contract(12);
        DynamicObject common = IeSamples.plan(true, false);
        FormView view = open("ie_operate_type", "ie_test_task");
        // Each case is {range type, custom pages, expected}, run on a 12-page contract. Type 1
        // gives 10 pages (the first five and the last five). Type 3 with "1， 3" gives 2 pages,
        // stored as 1,3. Type 3 with "2-4,4" counts 3 distinct pages but stores the text as typed.
        // "3-1" and "13" are refused, and type 4 is an invalid range type.
        Object[][] cases = {{1, null, "10/文档前5页和后5页"}, {3, "1， 3", "2/1,3"}, {3, "2-4,4", "3/2-4,4"}, {3, "3-1", "自定义提取范围无效，请按提示输入。"},
                {3, "13", "自定义提取范围大于文件页数，请重新输入后再试。"}, {4, null, "提取范围无效，请按要求输入提取范围。"}};
        for (Object[] c : cases) {
            // Cleared on each pass so that get(0) below reads this case's message, not one left
            // over from an earlier case.
            view.getNotifications().clear();
            view.customEvent("customtda", "startExtract", start(url, (Integer) c[0], (String) c[1], common.getPkValue()));
            String taskId = (String) data(view, "startExtract");
            DynamicObject row = "validFileError".equals(taskId) ? null : IeSamples.row(taskId);
            // When startExtract answers validFileError, no row exists, so the first notification
            // is compared after dropping its first three characters. Otherwise the row gives
            // totalpage/extractpages.
            assertEquals(c[2], row == null ? view.getNotifications().get(0).substring(3) : row.getInt("totalpage") + "/" + row.getString("extractpages"));
        }
        url = IeSamples.contract(1);
        // With a 1-page contract and range type 2, the flags {false, true} must store tietype 1
        // and {true, true} must store tietype 2.
        boolean[][] flags = {{false, true}, {true, true}};
        for (int i = 0; i < flags.length; i++) {
            Object plan = IeSamples.plan(flags[i][0], flags[i][1]).getPkValue();
            view.customEvent("customtda", "startExtract", start(url, 2, null, plan));
            assertEquals(i + 1, IeSamples.row((String) data(view, "startExtract")).getInt("tietype"));
        }
        // A plan built with both flags false must be refused with the notification checked below.
        view.customEvent("customtda", "startExtract", start(url, 2, null, IeSamples.plan(false, false).getPkValue()));
        assertTrue(view.getNotifications().contains("错误信息：文档信息提取异常:，信息提取方案未勾选任何提取配置，请检查信息提取方案配置。"));
    }
}
