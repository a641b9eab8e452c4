/*
 * Before the audit or unaudit transaction of welfare payers, the entity name, operation key and
 * all data entities are sent in one call to the hbss service relLawEntity through
 * HRMServiceHelper. If that call throws, the exception is logged, the operation result is marked
 * failed with a shown message, and the operation is cancelled. Other operation keys skip the call
 * entirely.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 参保单位 操作插件
 *
 */
public class WelfarePayerAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(WelfarePayerAuditOp.class);

    public static final String LAW_ENTITY = "lawentity";
    private static final String SIT_SITBS_OPPLUGIN = "sit-sitbs-opplugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs fieldsArgs) {
        // 将法人组织实体，启用状态加入关键属性，后续调用hbss接口
        List<String> fieldKeys = fieldsArgs.getFieldKeys();
        // lawentity and enable are loaded so that the data entities passed to the remote service
        // carry these fields.
        fieldKeys.add(LAW_ENTITY);
        fieldKeys.add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String currEntityName = billEntityType.getName();
        String opKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();


        // 是否需要调用平台接口
        if (!isInvokeService(opKey)) {
            return;
        }

        try {
            logger.info("调用HBSS法人机构使用情况微服务API接口");
            // The whole batch goes in one request, so a single exception fails and cancels every
            // entity in it.
            HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "relLawEntity",
                    new Object[]{currEntityName, opKey, dataEntities});
        } catch (Exception exception) {
            logger.error("WelfarePayerAuditOp.beginOperationTransaction exception:", exception);
            // 处理异常信息
            dealWithErrorMsg(opKey, args, "WelfarePayerAuditOp.beginOperationTransaction exception:" + exception.getMessage());
        }
    }

    /**
     * 判断是否调用平台公共微服务接口
     */
    private boolean isInvokeService(String opKey) {
        // Only audit and unaudit call the service, and the keys are compared case-sensitively.
        if (!("audit".equals(opKey) || "unaudit".equals(opKey))) {
            return false;
        }
        return true;
    }

    /**
     * 异常情况处理
     */
    private void dealWithErrorMsg(String opKey, BeforeOperationArgs args, String msg) {
        // The message is chosen by opKey. Because only audit and unaudit reach this method, one of
        // the two branches always sets a message.
        if ("audit".equals(opKey)) {
            // 参保单位审核操作失败！【%s】
            String errorMsg = String
                    .format(Locale.ROOT, ResManager.loadKDString("参保单位审核操作失败！【%s】", "WelfarePayerAuditOp_0", SIT_SITBS_OPPLUGIN, new Object[]{}), msg);
            operationResult.setMessage(errorMsg);
        } else if ("unaudit".equals(opKey)) {
            // 参保单位反审核操作失败！【%s】
            String errorMsg = String
                    .format(Locale.ROOT, ResManager.loadKDString("参保单位反审核操作失败！【%s】", "WelfarePayerAuditOp_1", SIT_SITBS_OPPLUGIN, new Object[]{}), msg);
            operationResult.setMessage(errorMsg);
        }
        // The message is shown and the result is marked unsuccessful before cancelling, so the
        // user sees why the operation stopped.
        operationResult.setShowMessage(true);
        operationResult.setSuccess(false);

        // 取消操作
        args.setCancel(true);
    }

}
