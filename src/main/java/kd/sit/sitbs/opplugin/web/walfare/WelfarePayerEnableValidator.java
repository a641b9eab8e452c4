/*
 * Checks welfare payers before they are enabled: a law entity may be held by one enabled payer
 * only. A holder is either a stored enabled payer with another id, or a payer earlier in the same
 * batch; either way the error is fatal and names the holder.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 参保单位 启用 校验
 *
 */
public class WelfarePayerEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 法律实体ID --> 本次启用中已占用该法律实体的参保单位
        Map<Long, DynamicObject> lawEntityHolders = new HashMap<>(16);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject lawEntity = dataEntity.getDynamicObject("lawentity");
            if (lawEntity == null) {
                continue;
            }
            DynamicObject holder = lawEntityHolders.get(lawEntity.getLong("id"));
            if (holder == null) {
                QFilter filter = new QFilter("lawentity.id", "=", lawEntity.getPkValue());
                filter.and("enable", "=", "1");
                filter.and(new QFilter("id", "!=", dataEntity.getLong("id")));
                holder = hrBaseServiceHelper.queryOne("id,name", filter.toArray());
            }
            if (holder != null) {
                this.addMessage(extendedDataEntity, this.getOperationName(),
                        MessageFormat.format(ResManager.loadKDString("该法律实体已被参保单位【{0}】引用，请重新选择法律实体。",
                                "WelfarePayerEnableValidator_0", "sit-sitbs-opplugin"), holder.getString("name")),
                        ErrorLevel.FatalError);
            } else {
                lawEntityHolders.put(lawEntity.getLong("id"), dataEntity);
            }
        }
    }
}
