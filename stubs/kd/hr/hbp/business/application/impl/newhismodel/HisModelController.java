// Stand-in for the host platform: the history model's controller; deleting removes every version of the listed boids.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    private HisModelController() {
    }

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public void deleteBo(HisBaseBo hisBaseBo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(hisBaseBo.getEntityNumber());
        DynamicObject[] rows = helper.query("id", new QFilter("boid", "in", hisBaseBo.getBoIdList()).toArray());
        helper.delete(Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
    }
}
