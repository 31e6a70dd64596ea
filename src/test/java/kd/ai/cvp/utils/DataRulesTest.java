/*
 * Checks two data-layer rules. DateUtils.parseFormatedDate must consume the whole "yyyy-MM-dd
 * HH:mm:ss" string and returns null when text trails it. Status changes that
 * TdaUtils.execNotRunningTask writes for one bill's task rows must be visible when the rows are
 * read back through the ORM.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.TdaOneHistory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 数据层规则：原生SQL更新后ORM可读；日期字符串整体解析 */
class DataRulesTest {

    @Test
    void datesAreParsedWhole() throws Exception {
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 10:20:30"), DateUtils.parseFormatedDate("2024-03-05 10:20:30"));
        // Trailing "abc" makes the parse fail as a whole rather than return the date for the
        // matching prefix.
        assertNull(DateUtils.parseFormatedDate("2024-03-05abc"));
    }

    @Test
    void rawSqlUpdatesAreReadByTheOrm() {
        // Both rows share this billId and are told apart by a taskid made of billId plus the
        // status text.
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
        // A fixed end time of 1_700_000_000_000 ms lets the stored date be compared exactly.
        Date end = new Date(1_700_000_000_000L);
        for (String taskId : new String[]{billId + "running", billId + "success"}) {
            TdaBatchTaskInfoResult.BatchTaskInfoVO info = new TdaBatchTaskInfoResult.BatchTaskInfoVO();
            info.setTaskId(taskId);
            info.setStatus("error");
            info.setEndDate(end);
            // Both rows are reported as error, but the ORM must then show error and success, so
            // only the running row is changed.
            TdaUtils.execNotRunningTask(info);
        }
        List<TdaOneHistory> histories = TdaUtils.getTdaHistoriesByBillId(billId);
        // Statuses are sorted before comparing, so the order in which rows come back does not
        // matter.
        assertEquals(Arrays.asList("error", "success"),
                histories.stream().map(TdaOneHistory::getStatus).sorted().collect(Collectors.toList()));
        DynamicObject failed = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history", "id,billstatus,billenddate,progressinfo",
                new QFilter[]{new QFilter("taskid", "=", billId + "running")});
        assertEquals(end.getTime(), failed.getDate("billenddate").getTime());
        // A row that ends in error has its progress info cleared from "50%" to an empty string.
        assertEquals("", failed.getString("progressinfo"));
        assertTrue(CommonUtil.decodeString(failed.getString("billtdaresult")).contains(billId + "running"));
    }
}
