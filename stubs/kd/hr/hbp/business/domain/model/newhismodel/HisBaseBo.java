// Stand-in for the host platform: what the history model is asked to act on, an entity, its current rows and their boids.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisBaseBo {

    private String entityNumber;

    private DynamicObject[] dyCurrents;

    private List<Long> boIdList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getDyCurrents() {
        return dyCurrents;
    }

    public void setDyCurrents(DynamicObject[] dyCurrents) {
        this.dyCurrents = dyCurrents;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }
}
