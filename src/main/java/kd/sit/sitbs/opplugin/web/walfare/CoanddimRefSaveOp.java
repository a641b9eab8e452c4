/*
 * Save operation for links between a welfare payer and insurance standards. It widens the loaded
 * properties so the validators can read each standard's first effective date and area, and the
 * payer's standard-control mode and place of welfare. It then registers the base validator and the
 * area-consistency validator, in that order.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 关联参保标准 保存 插件
 *
 */
public class CoanddimRefSaveOp extends AbstractOperationServicePlugIn {

    //参保单位ID
    public static final String WELFARE_PAYER_ID = "welfarePayerId";

    // 参保单位
    public static final String WELFARE_PAYER = "welfarepayer";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs fieldsArgs) {
        // 将参保标准和参保单位的相关字段加入关键属性，用作校验
        List<String> fieldKeys = fieldsArgs.getFieldKeys();
        // 参保标准--最早生效日期
        fieldKeys.add("mulsinsurstd.firstbsed");
        // 参保标准--参保地区
        fieldKeys.add("mulsinsurstd.insurarea");
        // 参保单位--参保标准控制
        fieldKeys.add("welfarepayer.sinsurstdcontrol");
        // 参保单位--参保地区
        fieldKeys.add("welfarepayer.placeofwelfare");

        // The list is written back so these nested sub-fields get loaded, because
        // CoanddimRefSinSurStdControlValidator reads the insurance area of each standard and the
        // payer's place of welfare.
        fieldsArgs.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 基础数据校验
        args.addValidator(new CoanddimRefValidator());
        // 参保单位--参保标准控制被控对象校验
        args.addValidator(new CoanddimRefSinSurStdControlValidator());
    }
}
