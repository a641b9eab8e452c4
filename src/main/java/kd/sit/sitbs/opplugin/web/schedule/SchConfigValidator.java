/*
 * Checks the schedule of each schedule configuration bill: the schedule field holds the id (text)
 * of a stored sch_schedule, and it must be filled and name a stored schedule.
 */
package kd.sit.sitbs.opplugin.web.schedule;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Reads the schedule ids of all bills once, then checks every bill against that one set.
 */
public class SchConfigValidator extends AbstractValidator {

    /**
     * The field holds the schedule id as text.
     */
    private static final String KEY_SCHEDULE = "schedule";

    @Override
    public void validate() {
        // Blank ids are left out of the query. They get their own message below.
        Set<String> scheduleIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getString(KEY_SCHEDULE))
                .filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
        // 已存在的调度计划
        Set<String> existedScheduleIds = Arrays.stream(new HRBaseServiceHelper("sch_schedule")
                        .query("id", new QFilter[]{new QFilter("id", "in", scheduleIds)}))
                .map(schDy -> schDy.getString("id")).collect(Collectors.toSet());
        // The message depends only on the bill's own value. For example, "" gives the must-fill
        // message and "99" gives the does-not-exist message, in bill order.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String scheduleId = dataEntity.getDataEntity().getString(KEY_SCHEDULE);
            if (!HRStringUtils.isNotEmpty(scheduleId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“调度计划”。", "SchConfigValidator_0", "sit-sitbs-opplugin"));
            } else if (!existedScheduleIds.contains(scheduleId)) {
                // The missing id fills {0} so the message names it.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("调度计划 {0} 不存在，请检查。", "SchConfigValidator_1", "sit-sitbs-opplugin", scheduleId));
            }
        }
    }
}
