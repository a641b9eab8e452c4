/*
 * Rejects a link whose payer uses the "same" standard-control mode when any linked standard's
 * insurance area differs from the payer's place of welfare. Each entity is checked on its own, and
 * all mismatching standard names are gathered into a single error.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 参保单位--参保标准控制被控对象校验
 *
 */
public class CoanddimRefSinSurStdControlValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            // 参保单位
            DynamicObject welfarePayer = dataObject.getDynamicObject(CoanddimRefSaveOp.WELFARE_PAYER);
            // 参保标准控制
            String sinSurStdControl = welfarePayer.getString("sinsurstdcontrol");
            // Only a control value of exactly "same" is checked; any other value skips the entity
            // without an error.
            if (!HRStringUtils.equals("same", sinSurStdControl)) {
                continue;
            }
            DynamicObjectCollection mulSinSurStd = dataObject.getDynamicObjectCollection("mulsinsurstd");
            // 参保单位--参保地区
            long placeOfWelfareId = welfarePayer.getLong("placeofwelfare.id");
            // A set is used so that a standard listed twice is named only once. For example, payer
            // area 10 with standards A (area 10) and B (area 20) reports only B.
            Set<String> sinSurStdNames = new HashSet<>(mulSinSurStd.size());
            for (DynamicObject sinSurStd : mulSinSurStd) {
                // 参保标准--参保地区
                long inSurAreaId = sinSurStd.getLong("fbasedataid.insurarea.id");
                // 校验，参保标准--参保地区必须和参保单位--参保地区一致，校验
                if (placeOfWelfareId != inSurAreaId) {
                    sinSurStdNames.add(sinSurStd.getString("fbasedataid.name"));
                }
            }
            // 收集到校验不通过的参保标准，进行报错
            if (sinSurStdNames.size() > 0) {
                // Names are joined with commas in hash-set iteration order, so the order in the
                // message is not fixed.
                addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("以下参保标准的参保地与参保单位所属的参保地不一致：{0}。", "CoanddimRefSinSurStdControlValidator_0", "sit-sitbs-opplugin", new Object[0]), String.join(",", sinSurStdNames)));
            }
        }
    }
}
