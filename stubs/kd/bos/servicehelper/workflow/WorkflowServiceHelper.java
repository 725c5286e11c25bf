package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

/**
 * Host platform stand-in: workflow service: approval record groups are rows of its own
 * table wf_approvalrecord(businesskey, seq, decisiontype).
 */
public class WorkflowServiceHelper {

    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        return DB.query("select decisiontype from wf_approvalrecord where businesskey = ? order by seq", businessKey)
                .stream().map(row -> (IApprovalRecordGroup) () -> row.getString("decisiontype"))
                .collect(Collectors.toList());
    }
}
