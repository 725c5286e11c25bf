/*
 * After a reject is recorded, resets rejected bills and writes one reject-status row for each
 * selected bill whose latest approval record group decided "reject". The whole batch is gated on
 * the audit-node check of one bill only. processIds collects ids from two sources before the bill
 * status update. Rows are saved only when at least one bill qualifies.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.utils.UserUtils;

public class RejectRecordOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        ApproveUtils instance = ApproveUtils.getInstance();
        Set<Long> selectApproveIds = instance.getSelectApproveIds(e.getDataEntities());
        // At least one selected id is required, since next() on an empty set throws. Only this
        // first id decides whether the batch continues.
        Long approveBillId = selectApproveIds.iterator().next();
        boolean joinAuditNode = instance.isJoinAuditNode(approveBillId, true);
        if (!joinAuditNode) {
            return;
        }
        List<Long> processIds = new ArrayList<>(16);
        // 修改回退的单据状态为初始状态
        List<Long> inRejectApproveBills = instance.getInRejectApproveBills(selectApproveIds, processIds);

        if (inRejectApproveBills.size() != 0) {
            processIds.addAll(instance.getApproveRefReportProcessIds(inRejectApproveBills));
        }
        instance.updateRejectBillStatus(inRejectApproveBills, processIds);

        Set<Long> reportProcessIds = instance.getApproveRefReportProcessIds(selectApproveIds);
        instance.saveTmpData(reportProcessIds);
        // 删除已读记录
        instance.deleteApproveBillReadRecord(selectApproveIds);

        List<Object[]> params = new ArrayList<>(16);
        Long userId = UserUtils.getUserId();
        Timestamp timestamp = new Timestamp(TimeServiceHelper.getTimeStamp());
        // 拒绝流程状态
        long[] pkIds = DB.genGlobalLongIds(selectApproveIds.size());
        int index = -1;
        for (Long selectApproveId : selectApproveIds) {
            if (isReject(selectApproveId)) {
                Object[] os = new Object[6];
                os[0] = pkIds[++index];
                os[1] = selectApproveId;
                os[2] = "1";
                os[3] = 0L;
                os[4] = userId;
                // Every row in this batch shares one user id and one timestamp.
                os[5] = timestamp;
                params.add(os);
            }
        }

        if (params.size() != 0) {
            instance.saveApproveBillRejectStatus(params);
        }
    }

    /**
     * 判断审批记录中，最后的审批状态是否为“拒绝”
     * @param selectApproveId 审批单ID
     * @return boolean 是否拒绝
     */
    private boolean isReject(Long selectApproveId) {

        if (selectApproveId == null) {
            return false;
        }
        // 获取审批记录
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(selectApproveId));
        if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
            return false;
        }
        // Only the last group in the returned list is checked. A null id or an empty record list
        // counts as not rejected.
        IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
        String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
        return "reject".equals(groupDecisionType);
    }
}
