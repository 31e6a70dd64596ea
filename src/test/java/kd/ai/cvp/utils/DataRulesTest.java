package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.TdaOneHistory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 数据层规则：过滤条件、忽略大小写的属性名、基础资料路径、原生SQL更新后ORM可读、分录与多选基础资料 */
class DataRulesTest {

    @Test
    void filtersFollowBasedataPathsAndIgnoreCase() {
        long billId = DB.genLongId("cvp_ie_history");
        DynamicObject contract = plan("合同提取");
        DynamicObject invoice = plan("发票提取");
        Object[][] tasks = {{"t1", "running", 1, contract.getPkValue()}, {"t2", "success", 2, invoice.getString("number")},
                {"t3", "error", 1, contract}};
        for (int i = 0; i < tasks.length; i++) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            task.set("billid", String.valueOf(billId));
            task.set("taskid", billId + (String) tasks[i][0]);
            task.set("extractstatus", tasks[i][1]);
            task.set("tieType", tasks[i][2]);
            task.set("iemould", tasks[i][3]);
            task.set("businessobj", "demo_contract");
            task.set("creator", 1L);
            task.set("billcreatedate", new Date(1_700_000_000_000L + i * 60_000L));
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
        QFilter bill = new QFilter("billid", "=", billId);
        DynamicObjectCollection rows = QueryServiceHelper.query("cvp_ie_history", "taskid,iemould.name,businessobj",
                new QFilter[]{bill}, "billcreatedate desc");
        assertEquals(Arrays.asList(billId + "t3", billId + "t2", billId + "t1"), taskIds(rows));
        assertEquals("发票提取", rows.get(1).getString("iemould.name"));
        assertEquals("demo_contract", rows.get(0).getString("businessobj"));

        assertEquals(2, count(bill, new QFilter("TIETYPE", "=", "1")));
        assertEquals(2, count(bill, new QFilter("extractstatus", "!=", "success")));
        assertEquals(2, count(bill, new QFilter("extractstatus", "in", new String[]{"running", "llm_suc", "error"})));
        assertEquals(1, count(bill, new QFilter("extractstatus", "in", Arrays.asList("success", "cancel"))));
        assertEquals(3, count(bill, new QFilter("taskid", "like", billId + "t%")));
        assertEquals(1, count(bill, new QFilter("billcreatedate", ">", new Date(1_700_000_060_000L))));
        assertEquals(1, count(bill, new QFilter("billcreatedate", "<", new Date(1_700_000_060_000L))));
        assertEquals(2, count(bill, new QFilter("tietype", "=", 2).or("extractstatus", "=", "error")));
        assertEquals(1, count(bill, new QFilter("tietype", "=", 1).and("extractstatus", "=", "error")));
        assertEquals(1, count(bill, new QFilter("iemould.number", "=", invoice.getString("number"))));
        assertEquals(2, count(bill, new QFilter("iemould.id", "=", contract.getPkValue().toString())));
        assertEquals(2, count(bill, new QFilter("iemould", "=", contract.getPkValue())));
        assertEquals(3, count(bill, new QFilter("businessobj.id", "=", "demo_contract")));
        assertEquals(3, count(bill, new QFilter("creator.name", "=", "管理员")));
        assertEquals(3, count(bill, new QFilter("callresult", "=", "")));

        DynamicObject first = QueryServiceHelper.query("cvp_ie_history", "taskid", new QFilter[]{bill}, "billcreatedate asc", 1).get(0);
        assertEquals(billId + "t1", first.getString("taskid"));
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "cvp_ie_history");
        assertEquals(1, loaded.getInt("tieType"));
        assertEquals("合同提取", loaded.getDynamicObject("iemould").getString("name"));
        assertEquals("示例合同", loaded.getString("businessobj.name"));
        ORM orm = ORM.create();
        assertNotNull(orm.queryOne("cvp_ie_history", "id,extractstatus", new QFilter[]{bill, new QFilter("extractstatus", "!=", "error")}));
        assertFalse(orm.exists("cvp_ie_history", new QFilter[]{bill, new QFilter("extractstatus", "=", "cancel")}));
    }

    @Test
    void rawSqlUpdatesAreReadByTheOrm() {
        long billId = DB.genLongId("cvp_tda_task_history");
        for (String status : new String[]{"running", "success"}) {
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
            task.set("billid", billId);
            task.set("taskid", billId + status);
            task.set("billstatus", status);
            task.set("progressinfo", "50%");
            task.set("billcreatedate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
        Date end = new Date(1_700_000_000_000L);
        for (String taskId : new String[]{billId + "running", billId + "success"}) {
            TdaBatchTaskInfoResult.BatchTaskInfoVO info = new TdaBatchTaskInfoResult.BatchTaskInfoVO();
            info.setTaskId(taskId);
            info.setStatus("error");
            info.setEndDate(end);
            TdaUtils.execNotRunningTask(info);
        }
        List<TdaOneHistory> histories = TdaUtils.getTdaHistoriesByBillId(billId);
        assertEquals(Arrays.asList("error", "success"),
                histories.stream().map(TdaOneHistory::getStatus).sorted().collect(Collectors.toList()));
        DynamicObject failed = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history", "id,billstatus,billenddate,progressinfo",
                new QFilter[]{new QFilter("taskid", "=", billId + "running")});
        assertEquals(end.getTime(), failed.getDate("billenddate").getTime());
        assertEquals("", failed.getString("progressinfo"));
        assertTrue(CommonUtil.decodeString(failed.getString("billtdaresult")).contains(billId + "running"));
    }

    @Test
    void entriesAndMulBasedataRoundTrip() {
        DynamicObject invoice = plan("发票提取");
        DynamicObject contract = plan("合同提取");
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cvp_ie_relateconfig");
        config.set("businessobj", "demo_contract");
        config.getDynamicObjectCollection("mulieplan").addNew().set("fbasedataid", invoice.getPkValue());
        config.getDynamicObjectCollection("mulieplan").addNew().set("fbasedataid", contract.getString("number"));
        SaveServiceHelper.save(new DynamicObject[]{config});
        config = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", "id,businessobj,mulieplan",
                new QFilter[]{new QFilter("id", "=", config.getPkValue()), new QFilter("businessobj", "=", "demo_contract")});
        DynamicObjectCollection plans = config.getDynamicObjectCollection("mulieplan");
        assertEquals(Arrays.asList("发票提取", "合同提取"),
                plans.stream().map(p -> p.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toList()));
        plans.remove(0);
        SaveServiceHelper.update(config);
        assertEquals(1, BusinessDataServiceHelper.loadSingle(config.getPkValue(), "cvp_ie_relateconfig")
                .getDynamicObjectCollection("mulieplan").size());

        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_tda_plan");
        plan.set("number", "TDA-" + DB.genLongId("cvp_tda_plan"));
        plan.set("supportentity", true);
        plan.set("businessobject", "demo_contract");
        for (String type : new String[]{"text", "table"}) {
            DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
            row.set("difftype", type);
            row.set("showname", type.toUpperCase());
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        assertEquals("示例合同", plan.getDynamicObject("businessobject").getString("name"));
        DynamicObjectCollection rows = QueryServiceHelper.query("cvp_tda_plan", "id,number,supportentity,entryentity.*",
                new QFilter[]{new QFilter("id", "=", plan.getPkValue())}, "entryentity.seq desc");
        assertEquals(Arrays.asList("TABLE", "TEXT"), rows.stream().map(r -> r.getString("entryentity.showname")).collect(Collectors.toList()));
        assertTrue(rows.get(0).getBoolean("supportentity"));
    }

    private static DynamicObject plan(String name) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
        plan.set("number", "IE-" + DB.genLongId("cvp_ie_mouldplan"));
        plan.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    private static long count(QFilter bill, QFilter filter) {
        return BusinessDataServiceHelper.load("cvp_ie_history", "id", new QFilter[]{bill, filter}).length;
    }

    private static List<String> taskIds(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("taskid")).collect(Collectors.toList());
    }
}
