/*
 * After schedule configuration bills are deleted, removes their linked sch_schedule records and
 * the sch_job records those schedules reference. Job ids are read from the schedules before
 * anything is deleted, because the schedule rows hold the job link. Both deletions run in a new
 * transaction; an exception there is logged, rolls that transaction back and is thrown on.
 */
package kd.sit.sitbs.opplugin.web.schedule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SchConfigDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SchConfigDeleteOp.class);

    private static final String KEY_SCHEDULE = "schedule";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // The schedule field must be loaded so that afterExecuteOperationTransaction can read each
        // bill's schedule id.
        fieldKeys.add(KEY_SCHEDULE);
        fieldKeys.add("enable");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
        super.afterExecuteOperationTransaction(evt);
        DynamicObject[] dataEntities = evt.getDataEntities();
        Set<String> scheduleIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            scheduleIds.add(dataEntity.getString(KEY_SCHEDULE));
        }
        // The query reads job.id for each schedule before deletion, since the link is lost once
        // the schedule row is gone.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sch_schedule");
        // 查询所有调度计划
        DynamicObjectCollection schDyColl = helper.queryOriginalCollection("id,job.id",
                new QFilter[]{new QFilter("id", "in", scheduleIds)});

        Set<String> jobIds = new HashSet<>(16);
        // 获取所有调度作业
        if (schDyColl != null && !schDyColl.isEmpty()) {
            for (DynamicObject schDy : schDyColl) {
                jobIds.add(schDy.getString("job.id"));
            }
        }

        // Schedules and jobs are deleted in a new transaction of their own.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 删除调度计划以及调度作业
            helper.delete(scheduleIds.toArray());
            new HRBaseServiceHelper("sch_job").delete(jobIds.toArray());
        } catch (Exception exc) {
            logger.error("调度计划和调度作业删除异常。", exc);
            txHandle.markRollback();
            throw exc;
        } finally {
            txHandle.close();
        }
    }
}
