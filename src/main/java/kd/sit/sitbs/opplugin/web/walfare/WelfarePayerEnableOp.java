/*
 * Enable operation for welfare payers. It loads the payer's law entity, number, name, country and
 * enable status, then registers WelfarePayerEnableValidator to check them.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 参保单位 启用 插件
 *
 */
public class WelfarePayerEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs fieldsArgs) {
        // 将参保单位的字段加入关键属性
        List<String> fieldKeys = fieldsArgs.getFieldKeys();
        // 法人组织
        fieldKeys.add("lawentity");
        // 编号
        fieldKeys.add("number");
        // 名称
        fieldKeys.add("name");
        // 国家/地区
        fieldKeys.add("country");
        // 启用状态
        fieldKeys.add("enable");
    }

    /**
     * The validator sees only the fields listed above, plus whatever else the framework loads.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 启用校验
        args.addValidator(new WelfarePayerEnableValidator());
    }
}
