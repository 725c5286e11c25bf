package kd.epm.eb.business.approveBill;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class ApproveBillWF {

    /**
     * 审批单是否已有审批记录
     */
    public boolean hasApproveRecord(Long billId) {
        return !WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(billId)).isEmpty();
    }
}
