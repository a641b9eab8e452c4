/*
 * Save operation plugin that loads the schedule field and runs SchConfigValidator on each saved
 * bill.
 */
package kd.sit.sitbs.opplugin.web.schedule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SchConfigSaveOp extends AbstractOperationServicePlugIn {

    private static final String KEY_SCHEDULE = "schedule";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // The schedule field is added so SchConfigValidator can read it from the loaded bill.
        fieldKeys.add(KEY_SCHEDULE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new SchConfigValidator());
    }
}
