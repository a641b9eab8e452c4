/*
 * Operation plugin for schedule configuration bills. It loads the schedule, status and enable
 * fields, registers SchConfigValidator, and on audit marks every bill enabled before the
 * transaction. After the operation's transaction, it carries the enabled or disabled state over to
 * the linked sch_schedule records in a separate transaction. That later step depends on the
 * earlier hooks: the fields must be loaded, and enable must already be set, when it reads the
 * bills.
 */
package kd.sit.sitbs.opplugin.web.schedule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SchConfigAuditOp extends AbstractOperationServicePlugIn {

    private static final String KEY_SCHEDULE = "schedule";
    private static final String SCH_SCHEDULE = "sch_schedule";

    private static final Log logger = LogFactory.getLog(SchConfigAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // The later hooks read schedule, status and enable from the loaded bills, so these fields
        // are added to the load list here.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add(KEY_SCHEDULE);
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new SchConfigValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        DynamicObject[] dataEntities = evt.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        String operationKey = evt.getOperationKey();
        // Only audit sets enable to "1" here, before the commit, so the after-transaction step
        // sees audited bills as enabled.
        if ("audit".equals(operationKey)) {
            //启用
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("enable", "1");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
        super.afterExecuteOperationTransaction(evt);
        String operationKey = evt.getOperationKey();
        DynamicObject[] dataEntities = evt.getDataEntities();
        if (dataEntities == null) {
            return;
        }
        Set<String> scheduleIds = new HashSet<>(dataEntities.length);
        // 是启用还是禁用操作
        boolean isEnableSch = "audit".equals(operationKey) || "enable".equals(operationKey);
        if (isEnableSch) {
            for (DynamicObject dataEntity : dataEntities) {
                // 若是启用操作，只取状态为C且已启用的单据
                if ("C".equals(dataEntity.getString("status")) && "1".equals(dataEntity.getString("enable"))) {
                    scheduleIds.add(dataEntity.getString(KEY_SCHEDULE));
                }
            }
        } else {
            // 若是其他操作，取全部单据
            scheduleIds = Arrays.stream(dataEntities)
                    .map(dataEntity -> dataEntity.getString(KEY_SCHEDULE))
                    .collect(Collectors.toCollection(() -> new HashSet<>(16)));
        }
        // 开启一个新的事务
        TXHandle txHandle = TX.requiresNew();
        try {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(SCH_SCHEDULE);
            // 查询所有对应的调度计划
            DynamicObject[] schDys = helper.query("id, status", new QFilter[]{new QFilter("id", "in", scheduleIds)});
            if (isEnableSch) {
                Arrays.stream(schDys).forEach(schDy -> schDy.set("status", "1"));
            } else {
                // Keys other than audit, enable, unaudit and disable leave status unchanged, but
                // the queried records are still saved below.
                if ("unaudit".equals(operationKey) || "disable".equals(operationKey)) {
                    Arrays.stream(schDys).forEach(schDy -> schDy.set("status", "0"));
                }
            }
            helper.save(schDys);
        } catch (Exception exc) {
            logger.error("调度计划和调度作业禁用/启用异常。", exc);
            txHandle.markRollback();
            throw exc;
        } finally {
            txHandle.close();
        }
    }
}
