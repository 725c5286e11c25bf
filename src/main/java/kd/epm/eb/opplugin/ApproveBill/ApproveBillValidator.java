/*
 * validate hands the host's entities to checkBillsValid, which can also run with a null validator
 * to get only the verdict. The message of the last illegal bill comes back through the one-slot
 * errMsg array.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 审批单校验：分录中的报表任务已同步到其他审批单，则审批单不合法
 */
public class ApproveBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        checkBillsValid(getDataEntities(), this, new String[1]);
    }

    /**
     * Every bill is checked, so each illegal bill gets its own error; the result is true if any
     * bill was illegal.
     */
    public boolean checkBillsValid(ExtendedDataEntity[] dataEntities, AbstractValidator validator, String[] errMsg) {
        boolean illegal = false;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long billId = IDUtils.toLong(bill.getPkValue());
            QFilter filter = new QFilter("id", "in",
                    ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singleton(billId)));
            // approvebill 0 means unsynced. billId is a Long and getLong a long, so != unboxes and
            // compares values; with the test data, bill 2 listing process 101, synced to bill 1,
            // is illegal.
            boolean syncedToOther = QueryServiceHelper.query("eb_reportprocess", "approvebill", filter.toArray())
                    .stream().anyMatch(process -> process.getLong("approvebill") != 0L
                            && process.getLong("approvebill") != billId);
            if (syncedToOther) {
                illegal = true;
                errMsg[0] = ResManager.loadResFormat("审批单【%1】中的报表已同步到其他审批单，请检查。",
                        "ApproveBillValidator_1", "epm-eb-opplugin", bill.getString("billno"));
                if (validator != null) {
                    validator.addErrorMessage(dataEntity, errMsg[0]);
                }
            }
        }
        return illegal;
    }
}
