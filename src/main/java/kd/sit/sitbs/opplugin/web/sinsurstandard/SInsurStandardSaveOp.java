/*
 * Save plugin for social insurance standards that prepares dimension result rows before the
 * transaction and writes them inside it. onPreparePropertys requests the extra fields that later
 * stages read, and onAddValidators attaches SInsurStandardSaveValidator.
 * beforeExecuteOperationTransaction builds the rows to add and the ids to delete, taking them from
 * either the detail-page cache or the import payload. It passes both to beginOperationTransaction
 * as Base64 strings in the option variables "deleteStdDimIds" and "addedStdDimDies", where they
 * are deserialized, deleted and saved.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 社保标准保存操作
 */
public class SInsurStandardSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 添加需要查询的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Without these keys the loaded entities would lack the entry, area, country, type, status
        // and boid values that the validator and the staging step read.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("stdentryentity");
        fieldKeys.add("subentryentity");
        fieldKeys.add("insurarea.id");
        fieldKeys.add("insurarea.country.id");
        fieldKeys.add("insurtype.id");
        fieldKeys.add("status");
        fieldKeys.add("boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SInsurStandardSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] currDataEntities = args.getDataEntities();
        // Returning here writes no option variables, so beginOperationTransaction finds both of
        // them null unless they were set elsewhere.
        if (currDataEntities == null || currDataEntities.length == 0) {
            return;
        }
        List<DynamicObject> stdDimRsDys = new ArrayList<>(10);
        Set<Long> deletedStdIds = new HashSet<>(16);
        OperateOption operateOption = this.getOption();
        String hrImportData = operateOption.getVariables().get("hrImportData");
        // The detail-page flag is checked before the import payload, so when this branch runs the
        // import data is ignored.
        if (operateOption.tryGetVariableValue("is_detail_view", new RefObject(Boolean.TRUE.toString()))) {
            // 详情页保存, 只支持单条社保标准
            if (currDataEntities.length != 1) {
                // The detail page edits one standard, so a batch of any other size stages nothing
                // and writes no variables.
                return;
            }
            // This is the key of the page cache that holds the edited dimension collection;
            // without it there is nothing to stage.
            String pageId = operateOption.getVariableValue("insur_type_cache_key", null);
            if (pageId == null) {
                return;
            }
            StandardDimCollDTO standardDimCollDTO = SocInsuranceStandardService.getStandardDimCollDTOFromCache(pageId);
            // Round types are refreshed on the cached DTO and stored back under the same key
            // before rows are built from it.
            standardDimCollDTO.createServiceInstance().updateRoundType();
            SocInsuranceStandardService.updateStandardDimCollDTOCache(pageId, standardDimCollDTO);
            // The service fills deletedStdIds as a side effect while its returned rows are
            // collected for saving.
            stdDimRsDys.addAll(SocInsuranceStandardService.createInstance()
                    .insertCacheDataIntoResultEntityWhenSave(standardDimCollDTO, currDataEntities[0], deletedStdIds));

        } else if (hrImportData != null) {
            // 导入保存: 按编码取导入数据中的社保标准维度
            Map<String, StandardDimCollDTO> stdMap = (Map<String, StandardDimCollDTO>) SerializationUtils.deSerializeFromBase64(hrImportData);
            // Each entity looks up its DTO by its "number" value; an entity without an entry in
            // the import map adds no rows.
            for (DynamicObject currDataEntity : currDataEntities) {
                StandardDimCollDTO standardDimCollDTO = stdMap.get(currDataEntity.getString("number"));
                if (standardDimCollDTO == null) {
                    continue;
                }
                stdDimRsDys.addAll(SocInsuranceStandardService.createInstance()
                        .insertCacheDataIntoResultEntityWhenSave(standardDimCollDTO, currDataEntity, deletedStdIds));
            }
        }
        // Both variables are written after either branch, even when the set and list are empty,
        // and they carry the staged data into beginOperationTransaction.
        this.getOption().setVariableValue("deleteStdDimIds", SerializationUtils.serializeToBase64(deletedStdIds));
        this.getOption().setVariableValue("addedStdDimDies", SerializationUtils.serializeToBase64(stdDimRsDys));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // These hold the strings stored by beforeExecuteOperationTransaction; a null value skips
        // its step.
        String deleteStdDimIdsSerial = this.getOption().getVariables().get("deleteStdDimIds");
        String addedStdDimDiesSerial = this.getOption().getVariables().get("addedStdDimDies");
        try {
            if (deleteStdDimIdsSerial != null) {
                Set<Long> deletedStdIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(deleteStdDimIdsSerial);
                // Old dimension rows are deleted before the new rows are saved.
                SocInsuranceStandardHelper.STD_DIM_RS_HELPER.delete(deletedStdIds.toArray(new Long[0]));
            }
            if (addedStdDimDiesSerial != null) {
                List<DynamicObject> stdDimRsDys = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(addedStdDimDiesSerial);
                SocInsuranceStandardHelper.STD_DIM_RS_HELPER.save(stdDimRsDys.toArray(new DynamicObject[0]));
            }
        } catch (Exception exception) {
            // Any failure from deserializing, deleting or saving is rethrown as a KDBizException
            // with an empty code and the original message, which fails the transaction.
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }
}
