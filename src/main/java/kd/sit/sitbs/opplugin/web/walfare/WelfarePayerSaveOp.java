/*
 * Saves welfare payers and handles a change of place of welfare inside the save transaction.
 * Stored places are fetched for all ids at once. For an existing payer whose place changed, there
 * are two outcomes. If sitbs_coanddimref is the only bill type referencing the payer, its current
 * link records are deleted through the history model. Otherwise the stored place is put back.
 * Payers with id 0 are skipped.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.company.service.CompanyService;

/**
 * 参保单位 保存 插件
 *
 */
public class WelfarePayerSaveOp extends AbstractOperationServicePlugIn {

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
        // 参保地
        fieldKeys.add("placeofwelfare");
        fieldKeys.add("bred");
        fieldKeys.add("sinsurdclrule");
        fieldKeys.add("basecalrule.id");
        // 社保公积金管理组织
        fieldKeys.add("org.id");
        // 启用状态
        fieldKeys.add("enable");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 保存校验
        args.addValidator(new WelfarePayerSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Unsaved payers contribute id 0 here, and the loop below skips them.
        List<Long> pkIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());

        // id --> welfarePlaceId 参保单位-参保地的映射集合
        Map<Long, Long> payerAndPlaceIdMap = CompanyService.getCompanyAndRefArea(pkIds);

        Set<Long> toBeDeleteRefPkIds = new HashSet<>(16);

        for (DynamicObject dataEntity : dataEntities) {
            long pkId = dataEntity.getLong("id");
            if (pkId == 0L) {
                continue;
            }

            // A null entry means no stored place was found, so the payer is left unchanged.
            Long placeIdInDb = payerAndPlaceIdMap.get(pkId);
            long currPlaceId = dataEntity.getLong("placeofwelfare.id");

            // 假如参保地发生了变化
            if (placeIdInDb != null && currPlaceId > 0L && currPlaceId != placeIdInDb) {
                Set<String> refBillFromIds = CompanyService.getReferencedBillFromIdsByCompanyId(pkId);
                // The link entity is removed from the set because its own records do not block the
                // change; they are deleted below.
                refBillFromIds.remove("sitbs_coanddimref");

                if (refBillFromIds.isEmpty()) {
                    // 没有其他引用，则删除对应关联参保标准
                    toBeDeleteRefPkIds.add(pkId);
                } else {
                    // 不能修改参保地信息
                    dataEntity.set("placeofwelfare", placeIdInDb);
                }
            }
        }

        if (toBeDeleteRefPkIds.isEmpty()) {
            return;
        }

        // Only current-version link rows of the affected payers are loaded.
        QFilter filter = new QFilter("welfarepayer", "in", toBeDeleteRefPkIds);
        filter.and("iscurrentversion", "=", Boolean.TRUE);

        DynamicObject[] coAndRefStdDys = HRBaseServiceHelper.create("sitbs_coanddimref").loadDynamicObjectArray(filter.toArray());
        if (coAndRefStdDys == null || coAndRefStdDys.length == 0) {
            return;
        }

        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber("sitbs_coanddimref");
        hisBaseBo.setDyCurrents(coAndRefStdDys);
        // The boid list is built from the loaded rows, so it matches the current rows one for one.
        hisBaseBo.setBoIdList(new ArrayList<>(coAndRefStdDys.length));
        for (DynamicObject coAndRefStdDy : coAndRefStdDys) {
            hisBaseBo.getBoIdList().add(coAndRefStdDy.getLong("boid"));
        }

        // Deletes the collected link records through HisModelController, using the entity number,
        // current rows and boids set above.
        HisModelController.getInstance().deleteBo(hisBaseBo);

    }

}
