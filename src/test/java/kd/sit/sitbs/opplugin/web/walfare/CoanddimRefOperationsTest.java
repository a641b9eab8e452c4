/*
 * Exercises save and confirmchangenoaudit on the link between a welfare payer and its insurance
 * standards. Before each test, payer 9001 in place 501 is set up, along with standard 3001, which
 * has status C, is enabled, lies in place 501 and first takes effect on 2026-01-01. link() builds
 * an unsaved link for that payer, effective 2026-02-01, holding any number of standards. Most runs
 * pass save_type page; one test leaves it out to reach the organisation permission check, and
 * another passes import to reach the batch duplicate check.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class CoanddimRefOperationsTest extends OperationTestBase {

    private static final String LINK = "sitbs_coanddimref";

    private DynamicObject org;
    private DynamicObject payer;
    private DynamicObject standard;

    @BeforeEach
    void seed() {
        org = stored("bos_org", 100, "number", "ORG");
        DynamicObject place = stored("sitbs_welfareplace", 501, "name", "深圳");
        stored("sitbs_welfareplace", 502, "name", "广州");
        payer = stored("sitbs_welfarepayer", 9001, "number", "WP1", "name", "单位一", "org", org,
                "placeofwelfare", place, "sinsurstdcontrol", "same");
        standard = stored("sitbs_sinsurstd", 3001, "name", "深圳标准", "status", "C", "enable", "1",
                "firstbsed", "2026-01-01", "insurarea", place);
    }

    /**
     * boid is set equal to id, and each standard becomes one mulsinsurstd row through fbasedataid,
     * so link(0) carries an empty collection.
     */
    private DynamicObject link(long id, DynamicObject... standards) {
        DynamicObjectCollection stds = new DynamicObjectCollection("mulsinsurstd");
        for (DynamicObject std : standards) {
            stds.addNew().set("fbasedataid", std);
        }
        return row(LINK, id, "boid", id, "org", org, "welfarepayer", payer, "bsed", "2026-02-01", "mulsinsurstd", stds);
    }

    private static OperateOption page() {
        return option("save_type", "page");
    }

    @Test
    void validLinkIsStored() {
        DynamicObject bill = link(0, standard);
        OperationResult result = run("save", LINK, page(), bill);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals(9001L, load(LINK, bill.getLong("id")).getLong("welfarepayer.id"));
    }

    @Test
    void withoutSaveTypeTheOrgPermissionIsNeeded() {
        // With no save_type and app 1 current, the save needs a permission on the org: it is
        // refused at first, then accepted once a grant for app 1, the link entity and org 100 is
        // stored.
        OperateOption option = option("currbizappid", "1");
        assertEquals(List.of("当前用户无社保公积金管理组织的数据权限，请联系管理员。"), messages(run("save", LINK, option, link(0, standard))));
        DynamicObject app = stored("sys_app", 1, "number", "sitbs");
        stored("sys_permgrant", 0, "app", app, "entity", LINK, "permitem", "47156aff000000ac", "org", org);
        assertTrue(run("save", LINK, option, link(0, standard)).isSuccess());
    }

    @Test
    void badStandardsAreRefused() {
        assertEquals(List.of("请按要求填写“参保标准”。"), messages(run("save", LINK, page(), link(0))));

        // A standard with status A is not found, even though it is enabled.
        DynamicObject saved = stored("sitbs_sinsurstd", 3002, "name", "草稿", "status", "A", "enable", "1");
        assertEquals(List.of("找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。"),
                messages(run("save", LINK, page(), link(0, saved))));

        DynamicObject early = link(0, standard);
        // One day before the standard's first effective date is refused.
        early.set("bsed", "2025-12-31");
        assertEquals(List.of("关联参保标准生效日期必须大于等于参保标准的最早生效日期。"), messages(run("save", LINK, page(), early)));

        // Standard 3003 lies in place 502, unlike the payer's 501, so the message names only it
        // and not the matching 3001.
        DynamicObject other = stored("sitbs_sinsurstd", 3003, "name", "广州标准", "status", "C", "enable", "1",
                "firstbsed", "2026-01-01", "insurarea", load("sitbs_welfareplace", 502));
        assertEquals(List.of("以下参保标准的参保地与参保单位所属的参保地不一致：广州标准。"),
                messages(run("save", LINK, page(), link(0, standard, other))));
        assertTrue(ORM.rows(LINK).isEmpty());
    }

    @Test
    void aPayerIsLinkedOnce() {
        ORM.save(link(8001, standard));
        assertEquals(List.of("参保单位：单位一已存在关联参保标准。"), messages(run("save", LINK, page(), link(0, standard))));
        // After ORM.clear() the reference rows are laid down again by seed(), and stored link 8001
        // is gone, as the final count of one shows.
        ORM.clear();
        seed();
        // Two links for payer 9001 in one import batch: the first is stored, and the second, index
        // 1, is refused with the import wording.
        OperationResult result = run("save", LINK, option("save_type", "import"), link(0, standard), link(0, standard));
        assertEquals(List.of("参保单位：单位一已存在关联参保标准，导入失败。"), messages(result));
        assertEquals(1, result.getAllErrorInfo().get(0).getBillIndex());
        assertEquals(1, ORM.rows(LINK).size());
    }

    @Test
    void confirmChangeKeepsThePayer() {
        ORM.save(link(8001, standard));
        DynamicObject other = stored("sitbs_welfarepayer", 9002, "number", "WP2", "name", "单位二", "org", org);
        DynamicObject changed = load(LINK, 8001);
        changed.set("welfarepayer", other);
        // Changing the payer is refused, and the stored payer stays 9001.
        assertEquals(List.of("参保单位不允许修改"), messages(run("confirmchangenoaudit", LINK, page(), changed)));
        assertEquals(9001L, load(LINK, 8001).getLong("welfarepayer.id"));

        DynamicObject unchanged = load(LINK, 8001);
        // Changing only the effective date is accepted; getDate parses the stored yyyy-MM-dd text,
        // and getString gives it back in the same form.
        unchanged.set("bsed", "2026-03-01");
        assertTrue(run("confirmchangenoaudit", LINK, page(), unchanged).isSuccess());
        assertNotNull(load(LINK, 8001).getDate("bsed"));
        assertEquals("2026-03-01", load(LINK, 8001).getString("bsed"));
    }
}
