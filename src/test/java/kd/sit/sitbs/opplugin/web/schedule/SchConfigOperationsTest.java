/*
 * Tests the schedule configuration operations against stored schedules 11 to 13, each tied to job
 * id+10 with status "0". Save and submit need a filled, stored schedule. Audit, enable, disable
 * and unaudit carry the state to the schedule, and delete removes the schedule and its job.
 */
package kd.sit.sitbs.opplugin.web.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class SchConfigOperationsTest extends OperationTestBase {

    private static final String CONFIG = "sitbs_schconfig";

    @BeforeEach
    void seed() {
        for (long id = 11; id <= 13; id++) {
            // The inner stored call runs first, so each schedule's job field holds the stored job
            // row. Schedule 11 gets job 21, and so on.
            stored("sch_schedule", id, "status", "0", "job", stored("sch_job", id + 10, "name", "job" + id));
        }
    }

    private static String scheduleStatus(long id) {
        return load("sch_schedule", id).getString("status");
    }

    private static OperationResult runOn(String operation, long configId) {
        // Operations run on the stored row, so each step sees the state the previous step left.
        return run(operation, CONFIG, null, load(CONFIG, configId));
    }

    @Test
    void saveAndSubmitNeedAStoredSchedule() {
        // An id of 0 lets the save assign the id that the next lines use.
        DynamicObject bill = row(CONFIG, 0, "schedule", "11", "status", "A", "enable", "0");
        OperationResult result = run("save", CONFIG, null, bill);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertTrue(runOn("submit", bill.getLong("id")).isSuccess());
        assertEquals("B", load(CONFIG, bill.getLong("id")).getString("status"));

        // Two bills give two messages in bill order. The empty schedule gives the must-fill text,
        // and "99" names itself.
        result = run("submit", CONFIG, null, row(CONFIG, 0, "schedule", ""), row(CONFIG, 0, "schedule", "99"));
        assertEquals(List.of("请按要求填写“调度计划”。", "调度计划 99 不存在，请检查。"), messages(result));
        // Only the row saved earlier exists, so neither failing bill was stored.
        assertEquals(1, ORM.rows(CONFIG).size());
    }

    @Test
    void auditEnableUnauditAndDisableCarryToTheSchedule() {
        stored(CONFIG, 31, "schedule", "11", "status", "B", "enable", "0");
        // Audit sets status C, turns the bill on and switches its schedule to "1".
        assertTrue(runOn("audit", 31).isSuccess());
        assertEquals("1", load(CONFIG, 31).getString("enable"));
        assertEquals("C", load(CONFIG, 31).getString("status"));
        assertEquals("1", scheduleStatus(11));

        assertTrue(runOn("disable", 31).isSuccess());
        assertEquals("0", scheduleStatus(11));
        assertTrue(runOn("enable", 31).isSuccess());
        assertEquals("1", scheduleStatus(11));
        assertTrue(runOn("unaudit", 31).isSuccess());
        // Unaudit sets the schedule back to "0", so the next enable runs on a bill that is no
        // longer audited.
        assertEquals("0", scheduleStatus(11));

        // not audited: enabled, but its schedule is left as it is
        assertTrue(runOn("enable", 31).isSuccess());
        assertEquals("1", load(CONFIG, 31).getString("enable"));
        assertEquals("0", scheduleStatus(11));
        // Schedule 12 was never named by a bill, so it keeps its seeded "0".
        assertEquals("0", scheduleStatus(12));
    }

    @Test
    void deleteRemovesTheSchedulesAndTheirJobs() {
        stored(CONFIG, 31, "schedule", "11");
        stored(CONFIG, 32, "schedule", "12");
        assertTrue(runOn("delete", 31).isSuccess());
        assertNull(load(CONFIG, 31));
        assertNull(load("sch_schedule", 11));
        // Job 21 belongs to schedule 11, so deleting bill 31 removes both of them.
        assertNull(load("sch_job", 21));
        assertNotNull(load(CONFIG, 32));
        assertNotNull(load("sch_schedule", 12));
        // Bill 32, schedule 12 and job 22 stay, so delete touches only the given bill's chain.
        assertNotNull(load("sch_job", 22));
    }
}
