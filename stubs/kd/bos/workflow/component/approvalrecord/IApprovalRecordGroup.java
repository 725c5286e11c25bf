package kd.bos.workflow.component.approvalrecord;

/** Host platform stand-in: approval record group: its decision ("approve", "reject", ...). */
public interface IApprovalRecordGroup {

    String getGroupDecisionType();
}
