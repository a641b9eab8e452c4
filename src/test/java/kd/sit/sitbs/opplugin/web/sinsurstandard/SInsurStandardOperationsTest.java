/*
 * Exercises saves of social insurance standards and of their result rows, which record, for each
 * insurance item, the rounding a standard uses. The cached data reaches the save by one of two
 * paths. detail() puts a StandardDimCollDTO into the service cache under key page1 and passes that
 * key with the detail-view flag, while importing() serializes a map from standard number to DTO
 * into the hrImportData option. dto() builds that DTO from JSON fragments keyed by insurance type
 * id. The checks read back entries, result rows and messages, and confirm that refused saves write
 * no result rows.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class SInsurStandardOperationsTest extends OperationTestBase {

    private static final String STD = "sitbs_sinsurstd";
    private static final String RS = "sitbs_sinsurstddimrs";
    /**
     * Pension type 401 gives values for items 5001 and 5002; medical type 402 gives a value only
     * for 5002.
     */
    private static final String PENSION = "\"401\": {\"insurTypeId\": 401, \"insurTypeName\": \"养老保险\", \"itemValues\": {\"5001\": 100.5, \"5002\": 8}}";
    private static final String MEDICAL = "\"402\": {\"insurTypeId\": 402, \"insurTypeName\": \"医疗保险\", \"itemValues\": {\"5002\": 2}}";

    private DynamicObject area;
    private DynamicObject pension;

    @BeforeEach
    void seed() {
        DynamicObject china = stored("bd_country", SInsuranceConstants.COUNTRY_ID_CHINA, "number", "CN");
        stored("bd_country", 1000002, "number", "SG");
        area = stored("sitbs_sinsurarea", 801, "name", "深圳", "country", china);
        stored("sitbs_sinsurarea", 802, "name", "新加坡", "country", load("bd_country", 1000002));
        pension = stored("sitbs_insurancetype", 401, "name", "养老保险");
        stored("sitbs_insurancetype", 402, "name", "医疗保险");
        // Items 5001 and 5002 carry rounding 1 and 2, which a save copies into result rows, giving
        // {5001=1, 5002=2} for the pension data.
        stored("sitbs_insuranceitem", 5001, "dataround", stored("sit_dataround", 1, "name", "四舍五入"));
        stored("sitbs_insuranceitem", 5002, "dataround", stored("sit_dataround", 2, "name", "进位"));
    }

    /**
     * Field visibility ANY lets Jackson fill the DTO's fields directly. With no arguments the type
     * map is empty, as the at-least-one-type check needs.
     */
    private static StandardDimCollDTO dto(String... insurTypes) throws JsonProcessingException {
        return new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY).readValue(
                "{\"standardInsurDimDTOMap\": {" + String.join(",", insurTypes) + "}}", StandardDimCollDTO.class);
    }

    private static OperateOption detail(StandardDimCollDTO dto) {
        // The cache must hold the DTO before run, since the save finds it only through the key
        // passed in the options.
        SocInsuranceStandardService.updateStandardDimCollDTOCache("page1", dto);
        return option("is_detail_view", "true", "insur_type_cache_key", "page1");
    }

    private static OperateOption importing(String number, StandardDimCollDTO dto) {
        // The map is keyed by standard number, so the number given must match the bill's, as S1
        // and S3 do.
        return option("hrImportData", SerializationUtils.serializeToBase64(new HashMap<>(Map.of(number, dto))));
    }

    /** A stored audited standard 3002 whose one insurance type is pension. */
    private DynamicObject auditedStandard() {
        DynamicObjectCollection entries = new DynamicObjectCollection("stdentryentity");
        entries.addNew().set("insurtype", pension);
        return stored(STD, 3002, "number", "S2", "boid", 3002L, "status", "C", "insurarea", area, "stdentryentity", entries);
    }

    /**
     * Collectors.toMap throws on a duplicate key, so two result rows for one item in a standard
     * make the check fail rather than merge.
     */
    private static Map<Long, Long> roundTypesOf(long stdId) {
        return ORM.rows(RS).stream().filter(rs -> rs.getLong("sinsurstd.id") == stdId)
                .collect(Collectors.toMap(rs -> rs.getLong("insuranceitem.id"), rs -> rs.getLong("dataround.id")));
    }

    @Test
    void detailSaveRebuildsEntriesAndResultRows() throws JsonProcessingException {
        stored(STD, 3001, "number", "S1", "boid", 3001L, "status", "A", "insurarea", area);
        // A stale result row for standard 3001, which the save is expected to delete.
        stored(RS, 9, "sinsurstd", 3001L, "insuranceitem", 5001L);
        OperationResult result = run("save", STD, detail(dto(PENSION)), load(STD, 3001));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertNull(load(RS, 9));
        assertEquals(Map.of(5001L, 1L, 5002L, 2L), roundTypesOf(3001));
        // Entries are rebuilt from the cached data: one row, for pension.
        DynamicObjectCollection entries = load(STD, 3001).getDynamicObjectCollection("stdentryentity");
        assertEquals(1, entries.size());
        assertEquals("养老保险", entries.get(0).getString("insurtype.name"));
    }

    @Test
    void detailSaveRefusesBadCachedData() throws JsonProcessingException {
        DynamicObject bill = row(STD, 0, "number", "S1", "insurarea", area);
        assertEquals(List.of("请至少添加一个险种。"), messages(run("save", STD, detail(dto()), bill)));
        // A type with no itemValues at all is refused by name.
        String empty = "\"401\": {\"insurTypeId\": 401, \"insurTypeName\": \"养老保险\"}";
        assertEquals(List.of("险种 养老保险 未填写险种项目的值。"), messages(run("save", STD, detail(dto(empty)), bill)));
        // Audited standard 3002 holds only pension, so the added medical type is refused.
        assertEquals(List.of("已审核的社保标准不允许新增险种：医疗保险。"),
                messages(run("save", STD, detail(dto(PENSION, MEDICAL)), auditedStandard())));
        // None of the three refused saves wrote a result row.
        assertTrue(ORM.rows(RS).isEmpty());
    }

    @Test
    void importSavesANewStandardInChina() throws JsonProcessingException {
        DynamicObject bill = row(STD, 0, "number", "S1", "insurarea", area);
        OperationResult result = run("save", STD, importing("S1", dto(PENSION)), bill);
        assertTrue(result.isSuccess(), messages(result).toString());
        // Two result rows, one for each pension item.
        assertEquals(2, roundTypesOf(bill.getLong("id")).size());
        assertEquals(1, load(STD, bill.getLong("id")).getDynamicObjectCollection("stdentryentity").size());

        // Area 802 lies in Singapore, so an otherwise equal import is refused.
        DynamicObject abroad = row(STD, 0, "number", "S3", "insurarea", load("sitbs_sinsurarea", 802));
        assertEquals(List.of("社保标准参保地的国家/地区必须为中国。"), messages(run("save", STD, importing("S3", dto(PENSION)), abroad)));
    }

    @Test
    void importKeepsAnAuditedStandardsAreaAndInsuranceTypes() throws JsonProcessingException {
        DynamicObject bill = auditedStandard();
        // The area is given by key 802, while the DTO lists only medical. Three refusals come back
        // in order: the changed area, the dropped pension and the added medical.
        bill.set("insurarea", 802L);
        assertEquals(List.of("已审核的社保标准不允许修改参保地。", "已审核的社保标准不允许删除险种：养老保险。",
                "已审核的社保标准不允许新增险种：医疗保险。"), messages(run("save", STD, importing("S2", dto(MEDICAL)), bill)));
        // The refused import leaves the stored area at 801.
        assertEquals(801L, load(STD, 3002).getLong("insurarea.id"));
    }
}
