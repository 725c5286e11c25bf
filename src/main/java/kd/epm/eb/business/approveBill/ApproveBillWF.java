/*
 * Delegates to ApproveUtils.isJoinAuditNode with includeReject true, so a bill whose only records
 * are rejects still counts.
 */
package kd.epm.eb.business.approveBill;

import kd.epm.eb.business.approvetype.ApproveUtils;

public class ApproveBillWF {

    /**
     * 审批单是否已有审批记录
     */
    public boolean hasApproveRecord(Long billId) {
        return ApproveUtils.getInstance().isJoinAuditNode(billId, true);
    }
}
