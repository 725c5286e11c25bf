/*
 * Singleton of database helpers for approve bills. Its lookups map bills to report processes in
 * three ways: synced to them, listed in their entries, or sharing an entity with an entry-listed
 * process. Its updates clear, reset or delete process and bill data by id. getInRejectApproveBills
 * alone also writes into a collection it is given.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ApproveUtils {

    private static final ApproveUtils instance = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return instance;
    }

    public Set<Long> getSelectApproveIds(DynamicObject[] bills) {
        // Pk values may be numbers or numeric strings; a null pk throws NumberFormatException, and
        // duplicates collapse in the set.
        return Arrays.stream(bills).map(bill -> IDUtils.toLong(bill.getPkValue())).collect(Collectors.toSet());
    }

    /**
     * Distinct values of one field over the matching rows, read as longs, with no order kept.
     */
    private Set<Long> queryIds(String entity, String field, QFilter... filters) {
        return QueryServiceHelper.query(entity, field, filters).stream().map(row -> row.getLong(field))
                .collect(Collectors.toSet());
    }

    // 同步到审批单的报表任务
    public Set<Long> getApproveReportProcessIds(Collection<Long> billIds) {
        return queryIds("eb_reportprocess", "id", new QFilter("approvebill", "in", billIds));
    }

    // 审批单分录关联的报表任务
    public Set<Long> getApproveRefReportProcessIds(Collection<Long> billIds) {
        // Finds processes through the entries, whether or not they are synced to these bills.
        return queryIds("eb_approvebillentry", "reportprocess", new QFilter("approvebill", "in", billIds));
    }

    // 审批单关联报表任务的组织下所有报表任务
    public Set<Long> getApproveRefReportProcessInfoWithAllEntity(Collection<Long> billIds) {
        // With the test data, bill 1 lists processes 101 and 102, of entities 7 and 8, so the
        // result is 101, 102 and 103.
        Set<Long> entities = queryIds("eb_reportprocess", "entity",
                new QFilter("id", "in", getApproveRefReportProcessIds(billIds)));
        return queryIds("eb_reportprocess", "id", new QFilter("entity", "in", entities));
    }

    public void clearProcessSubmitInfo(Collection<Long> processIds) {
        DB.execute("update eb_reportprocess set submitter = 0, submittime = null where id in (?)", processIds);
    }

    public void deleteRefApproveDesc(Collection<Long> processIds) {
        DB.execute("delete from eb_approvedesc where reportprocess in (?)", processIds);
    }

    // 重置审批单或报表任务的退回状态
    public void updateRejectBillStatus(Collection<Long> billIds, Collection<Long> processIds) {
        // A row is reset if it matches either a bill or a process; '0' is the reset value and '1'
        // the one getInRejectApproveBills looks for.
        DB.execute("update eb_approvebillrejectstatus set status = '0' where approvebill in (?) or reportprocess in (?)",
                billIds, processIds);
    }

    // 删除审批单分录
    public void deleteRelBailOrg(Collection<Long> billIds) {
        DB.execute("delete from eb_approvebillentry where approvebill in (?)", billIds);
    }

    // 审批单是否已进入审批节点
    public boolean isJoinAuditNode(Long billId, boolean includeReject) {
        // True when any approval record group exists with the bill id as business key; with
        // includeReject false, reject groups don't count, so a bill with only reject records gives
        // false.
        return WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(billId)).stream()
                .anyMatch(group -> includeReject || !"reject".equals(group.getGroupDecisionType()));
    }

    // 退回中的审批单，其退回的报表任务加入processIds
    public List<Long> getInRejectApproveBills(Collection<Long> billIds, Collection<Long> processIds) {
        // Only rows with status '1' count; each bill comes back once, and processIds must be
        // modifiable.
        Set<Long> bills = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_approvebillrejectstatus", "approvebill,reportprocess",
                new QFilter[]{new QFilter("approvebill", "in", billIds), new QFilter("status", "=", "1")})) {
            bills.add(row.getLong("approvebill"));
            // 0 marks a reject row with no process, so it is not added.
            if (row.getLong("reportprocess") != 0L) {
                processIds.add(row.getLong("reportprocess"));
            }
        }
        return new ArrayList<>(bills);
    }

    public void saveTmpData(Collection<Long> processIds) {
        DB.execute("update eb_reportprocess set status = ? where id in (?)", BgTaskStateEnum.TEMPSAVE.getNumber(),
                processIds);
    }

    public void deleteApproveBillReadRecord(Collection<Long> billIds) {
        DB.execute("delete from eb_approvebillreadrecord where approvebill in (?)", billIds);
    }

    public void saveApproveBillRejectStatus(List<Object[]> rows) {
        // Each row holds six values in column order: id, approvebill, status, reportprocess,
        // modifier, modifytime.
        DB.executeBatch("insert into eb_approvebillrejectstatus(id, approvebill, status, reportprocess, modifier,"
                + " modifytime) values (?, ?, ?, ?, ?, ?)", rows);
    }
}
