/*
 * Exercises save and submit on insurance items against rows laid down before each test: China,
 * number and amount data types, precision 2, rounding 1, insurance type 401 and its attribute 601.
 * item() builds an unsaved item that points at all of them, so each check alters only the field
 * under test. Each check then runs an operation, compares the returned messages, error level or
 * bill index, and reads stored rows back.
 */
package kd.sit.sitbs.opplugin.web.sinsuritem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class InsuranceItemOperationsTest extends OperationTestBase {

    private static final String ITEM = "sitbs_insuranceitem";

    private DynamicObject china;
    private DynamicObject number;
    private DynamicObject amount;
    private DynamicObject group;
    /**
     * badItemsAreRefused disables this shared row and saves it, so the last save in that test sees
     * the attribute disabled.
     */
    private DynamicObject attr;
    private DynamicObject round;

    @BeforeEach
    void seed() {
        china = stored("bd_country", SInsuranceConstants.COUNTRY_ID_CHINA, "number", "CN", "name", "中国", "enable", "1");
        number = stored("sit_datatype", SitDataTypeEnum.NUMBER.getId(), "number", "num");
        amount = stored("sit_datatype", SitDataTypeEnum.AMOUNT.getId(), "number", "amount");
        DynamicObject precision = stored("sit_dataprecision", 2, "name", "2位");
        round = stored("sit_dataround", 1, "name", "四舍五入");
        group = stored("sitbs_insurancetype", 401, "name", "养老保险", "country", china);
        attr = stored("sitbs_insurancetypeattr", 601, "name", "基数", "country", china, "enable", "1",
                "datatype", number, "dataprecision", precision);
    }

    /**
     * Id 0 asks for a new item; after a successful save the bill holds its stored id, which is
     * read back through bill.getLong("id").
     */
    private DynamicObject item(long id, String itemNumber, String name) {
        return row(ITEM, id, "number", itemNumber, "name", name, "group", group, "country", china,
                "insurancetypeattr", attr, "datatype", number, "dataround", round);
    }

    @Test
    void goodItemIsStoredAndSubmitted() {
        DynamicObject bill = item(0, "I1", "养老基数");
        OperationResult result = run("save", ITEM, null, bill);
        // The joined messages serve as the failure text, so a refused save shows its reasons.
        assertTrue(result.isSuccess(), messages(result).toString());
        // a number item without precision takes the attribute's
        assertEquals(2L, load(ITEM, bill.getLong("id")).getLong("dataprecision.id"));
        assertTrue(run("submit", ITEM, null, load(ITEM, bill.getLong("id"))).isSuccess());
        assertEquals("B", load(ITEM, bill.getLong("id")).getString("status"));
    }

    @Test
    void anAmountItemHasNoPrecision() {
        // Attribute 602 is typed as amount and has no precision. The bill is switched to it and to
        // the amount type, yet given precision key 2, which the save is expected to clear to null.
        DynamicObject amountAttr = stored("sitbs_insurancetypeattr", 602, "name", "金额", "country", china,
                "enable", "1", "datatype", amount);
        DynamicObject bill = item(0, "I2", "养老金额");
        bill.set("insurancetypeattr", amountAttr);
        bill.set("datatype", amount);
        bill.set("dataprecision", 2L);
        assertTrue(run("save", ITEM, null, bill).isSuccess());
        assertNull(load(ITEM, bill.getLong("id")).get("dataprecision"));
    }

    @Test
    void badItemsAreRefused() {
        DynamicObject noRound = item(0, "I1", "养老基数");
        noRound.set("dataround", null);
        assertEquals(List.of("请按要求填写“dataround”。"), messages(run("save", ITEM, null, noRound)));

        // The '#' is the only change from a valid item, and it is refused with one message at
        // fatal level.
        OperationResult special = run("save", ITEM, null, item(0, "I1", "养老#基数"));
        assertEquals(List.of("名称不能包含特殊字符。"), messages(special));
        assertEquals(ErrorLevel.FatalError, special.getAllErrorInfo().get(0).getLevel());

        DynamicObject foreign = item(0, "I1", "养老基数");
        // Singapore disagrees with both the type's country and the attribute's country, so two
        // mismatch messages come back, type first.
        foreign.set("country", stored("bd_country", 1000002, "number", "SG", "name", "新加坡", "enable", "1"));
        assertEquals(List.of("险种项目 养老基数 的国家地区与险种的国家地区不匹配。",
                "险种项目 养老基数 的国家地区与险种属性 基数 的国家地区不匹配。"), messages(run("save", ITEM, null, foreign)));

        attr.set("enable", "0");
        ORM.save(attr);
        assertEquals(List.of("险种属性 基数 为禁用状态。"), messages(run("save", ITEM, null, item(0, "I1", "养老基数"))));
        // None of the four refused saves left an item stored.
        assertTrue(ORM.rows(ITEM).isEmpty());
    }

    @Test
    void aGroupAndAttributePairIsUsedOnce() {
        // Both new items use type 401 with attribute 601 but differ in number and name, so the
        // clash is on that pair alone; one message comes back against bill index 1, the second
        // bill.
        OperationResult batch = run("save", ITEM, null, item(0, "I1", "养老基数"), item(0, "I2", "养老基数二"));
        assertEquals(List.of("本次操作存在数据的险种和险种属性相同，请修改数据。"), messages(batch));
        assertEquals(1, batch.getAllErrorInfo().get(0).getBillIndex());
        // The first bill of the batch was stored, so a later item with the same pair is refused
        // against it, and that one row is all that remains.
        assertEquals(List.of("养老保险 已存在带有 基数 的险种项目。"), messages(run("save", ITEM, null, item(0, "I3", "养老基数三"))));
        assertEquals(1, ORM.rows(ITEM).size());
    }

    @Test
    void importKeepsTheStoredFixedFields() {
        ORM.save(item(5001, "I1", "养老基数"));
        DynamicObject bill = load(ITEM, 5001);
        // The loaded item is moved to type 402 and renamed, then saved with the import flag; the
        // stored type stays 401 while the new name is written.
        bill.set("group", stored("sitbs_insurancetype", 402, "name", "医疗保险", "country", china));
        bill.set("name", "养老缴费基数");
        assertTrue(run("save", ITEM, option("importtag_of_datasource", "true"), bill).isSuccess());
        assertEquals(401L, load(ITEM, 5001).getLong("group.id"));
        assertEquals("养老缴费基数", load(ITEM, 5001).getString("name"));
    }
}
