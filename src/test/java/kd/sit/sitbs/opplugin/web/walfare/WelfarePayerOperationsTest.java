/*
 * Exercises save, enable, audit and unaudit on welfare payers. Before each test, China, places 501
 * and 502 in it, org 100 and law entity 701 are set up. payer() builds an unsaved, enabled payer
 * with status A in place 501 and an optional law entity, named "单位" followed by its number. The
 * checks cover required fields, the rule that one law entity serves one enabled payer, the country
 * check on import, what a place change does to the payer's current links, and the law entity
 * relation rows that audit writes and unaudit removes.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class WelfarePayerOperationsTest extends OperationTestBase {

    private static final String PAYER = "sitbs_welfarepayer";

    private DynamicObject country;
    private DynamicObject place;
    private DynamicObject org;
    private DynamicObject law;

    @BeforeEach
    void seed() {
        country = stored("bd_country", SInsuranceConstants.COUNTRY_ID_CHINA, "number", "CN", "name", "中国", "enable", "1");
        place = stored("sitbs_welfareplace", 501, "name", "深圳", "enable", "1", "country", country);
        stored("sitbs_welfareplace", 502, "name", "广州", "enable", "1", "country", country);
        org = stored("bos_org", 100, "number", "ORG");
        law = stored("hbss_lawentity", 701, "number", "LE1", "name", "法人一", "entitytype", "1", "propctl", "4");
    }

    /**
     * The bill is not stored; id 0 asks for a new payer, and a given id such as 9001 matches a
     * stored one.
     */
    private DynamicObject payer(long id, String number, DynamicObject lawEntity) {
        return row(PAYER, id, "number", number, "name", "单位" + number, "org", org, "country", country,
                "placeofwelfare", place, "lawentity", lawEntity, "bred", "2026-01-01", "enable", "1", "status", "A");
    }

    /** A stored payer 9001 with a current link to a standard, and the place changed to 502 on the bill. */
    private DynamicObject payerWithLinkAndNewPlace() {
        stored(PAYER, 9001, "number", "WP1", "placeofwelfare", place);
        // Link 8001 is marked current and refers to the stored payer 9001, whose place is still
        // 501.
        stored("sitbs_coanddimref", 8001, "boid", 8001L, "iscurrentversion", true, "welfarepayer", load(PAYER, 9001));
        DynamicObject bill = payer(9001, "WP1", null);
        // The bill gives the new place by key 502 and leaves the law entity empty.
        bill.set("placeofwelfare", 502L);
        return bill;
    }

    /**
     * The grant is for app 1, which matches the currbizappid option the place-change tests pass,
     * on the link entity and with no org. Without it the place change is refused, as
     * placeChangeWithoutLinkDeletePermissionIsFatal shows.
     */
    private void grantLinkDelete() {
        DynamicObject app = stored("sys_app", 1, "number", "sitbs");
        stored("sys_permgrant", 0, "app", app, "entity", "sitbs_coanddimref", "permitem", "4715e1f1000000ac");
    }

    @Test
    void saveStoresNewPayerUnderNewId() {
        DynamicObject bill = payer(0, "WP1", law);
        OperationResult result = run("save", PAYER, null, bill);
        assertTrue(result.isSuccess(), messages(result).toString());
        // Id 0 is replaced by the new stored id, which the bill then holds.
        assertTrue(bill.getLong("id") > 0);
        assertEquals("WP1", load(PAYER, bill.getLong("id")).getString("number"));
    }

    @Test
    void saveRefusesMissingRequiredFields() {
        DynamicObject noName = payer(0, "WP1", law);
        noName.set("name", null);
        assertEquals(List.of("请按要求填写“名称”。"), messages(run("save", PAYER, null, noName)));
        // the app parameter makes the law entity required
        stored("sitbs_appparam", 0, "isrellawentity", true);
        assertEquals(List.of("请按要求填写“法律实体”。"), messages(run("save", PAYER, null, payer(0, "WP2", null))));
        assertTrue(ORM.rows(PAYER).isEmpty());
    }

    @Test
    void placeChangeDeletesCurrentLinksWhenOnlyLinksReferToPayer() {
        grantLinkDelete();
        DynamicObject bill = payerWithLinkAndNewPlace();
        OperationResult result = run("save", PAYER, option("currbizappid", "1"), bill);
        assertTrue(result.isSuccess(), messages(result).toString());
        // With the grant, the current link is deleted and the new place 502 is stored.
        assertNull(load("sitbs_coanddimref", 8001));
        assertEquals(502L, load(PAYER, 9001).getLong("placeofwelfare.id"));
    }

    @Test
    void placeChangeWithoutLinkDeletePermissionIsFatal() {
        DynamicObject bill = payerWithLinkAndNewPlace();
        OperationResult result = run("save", PAYER, option("currbizappid", "1"), bill);
        // Without the grant the refusal is fatal, and both the place 501 and link 8001 stay as
        // they were.
        assertEquals(ErrorLevel.FatalError, result.getAllErrorInfo().get(0).getLevel());
        assertEquals(List.of("无“参保单位关联参保标准”的“删除”权限，请联系管理员。"), messages(result));
        assertEquals(501L, load(PAYER, 9001).getLong("placeofwelfare.id"));
        assertTrue(load("sitbs_coanddimref", 8001) != null);
    }

    @Test
    void placeChangeRefusedWhenAnotherEntityRefersToPayer() {
        grantLinkDelete();
        DynamicObject bill = payerWithLinkAndNewPlace();
        // Any other row referring to the payer, here an insurance file, blocks the place change
        // even with the grant, and the link is kept.
        stored("sitbs_insurfile", 0, "welfarepayer", load(PAYER, 9001));
        assertEquals(List.of("参保单位单位WP1已被引用，无法修改参保地。"),
                messages(run("save", PAYER, option("currbizappid", "1"), bill)));
        assertTrue(load("sitbs_coanddimref", 8001) != null);
    }

    @Test
    void saveRefusesLawEntityHeldByEnabledPayer() {
        ORM.save(payer(9001, "WP1", law));
        OperationResult result = run("save", PAYER, null, payer(0, "WP2", law));
        assertEquals(List.of("该法律实体已被参保单位【单位WP1】引用，请重新选择法律实体。"), messages(result));
        // within one batch the first payer holds it for the later ones
        result = run("save", PAYER, null, payer(9001, "WP1", law), payer(0, "WP3", law));
        assertEquals(List.of("该法律实体已被参保单位【单位WP1】引用，请重新选择法律实体。"), messages(result));
        assertEquals(1, result.getAllErrorInfo().get(0).getBillIndex());
    }

    @Test
    void importRefusesCountryOutsideTheAppsCountries() {
        DynamicObject app = stored("sys_app", 1, "number", "sitbs");
        stored("bd_country", 1000002, "number", "SG", "name", "新加坡", "enable", "1");
        // App 1's only listed country is Singapore, so importing a payer in China is refused.
        stored("sitbs_appcountry", 0, "app", app, "country", load("bd_country", 1000002));
        OperationResult result = run("save", PAYER, option("currbizappid", "1", "importtag_of_datasource", "true"),
                payer(0, "WP1", law));
        assertEquals(List.of("参保单位的国家/地区不在当前应用适用的国家/地区范围内。"), messages(result));
    }

    @Test
    void enableChecksTheLawEntity() {
        ORM.save(payer(9001, "WP1", law));
        DynamicObject free = stored("hbss_lawentity", 702, "number", "LE2", "name", "法人二");
        DynamicObject held = payer(9002, "WP2", law);
        held.set("enable", "0");
        ORM.save(held);
        // Payer 9003 is disabled and has its own law entity 702, which no other payer holds.
        ORM.save(row(PAYER, 9003, "number", "WP3", "name", "单位WP3", "lawentity", free, "enable", "0"));

        // Enabling 9002 and 9003 together fails at fatal level because 9002 shares law entity 701
        // with enabled payer 9001. 9003 stays disabled too, even though its own law entity is
        // free.
        OperationResult result = run("enable", PAYER, null, load(PAYER, 9002), load(PAYER, 9003));
        assertEquals(List.of("该法律实体已被参保单位【单位WP1】引用，请重新选择法律实体。"), messages(result));
        assertEquals(ErrorLevel.FatalError, result.getAllErrorInfo().get(0).getLevel());
        assertEquals("0", load(PAYER, 9003).getString("enable"));

        // Run alone, 9003 is enabled.
        result = run("enable", PAYER, null, load(PAYER, 9003));
        assertTrue(result.isSuccess());
        assertEquals("1", load(PAYER, 9003).getString("enable"));
    }

    @Test
    void auditRecordsAndUnauditRemovesTheLawEntityRelation() {
        ORM.save(payer(9001, "WP1", law));
        assertTrue(run("audit", PAYER, null, load(PAYER, 9001)).isSuccess());
        assertEquals("C", load(PAYER, 9001).getString("status"));
        List<DynamicObject> rels = ORM.rows("hbss_lawentityrel");
        // Audit writes one relation row, for law entity 701, and sets status C.
        assertEquals(1, rels.size());
        assertEquals(701L, rels.get(0).getLong("lawentity.id"));

        assertTrue(run("unaudit", PAYER, null, load(PAYER, 9001)).isSuccess());
        // Unaudit removes that relation row and returns the status to A.
        assertTrue(ORM.rows("hbss_lawentityrel").isEmpty());
        assertEquals("A", load(PAYER, 9001).getString("status"));
    }

    @Test
    void auditFailsWhenTheLawEntityIsNotStored() {
        // Law entity 799 is only built and never stored.
        ORM.save(payer(9001, "WP1", row("hbss_lawentity", 799)));
        OperationResult result = run("audit", PAYER, null, load(PAYER, 9001));
        // The audit fails with a shown message that begins with the audit-failure prefix, and it
        // changes neither the status nor the relation rows.
        assertFalse(result.isSuccess());
        assertTrue(result.isShowMessage());
        assertTrue(result.getMessage().startsWith("参保单位审核操作失败！【"), result.getMessage());
        assertEquals("A", load(PAYER, 9001).getString("status"));
        assertTrue(ORM.rows("hbss_lawentityrel").isEmpty());
    }
}
