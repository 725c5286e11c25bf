/*
 * Runs AuditOp and RejectRecordOp through OperationHost against the H2 tables and checks the rows
 * left behind. Each test starts from the seed, may add rows, runs an operation and reads columns
 * with column(), ordered by id, so a status string such as "2,2,1,1" lists processes 101, 102, 103
 * and 201 in that order.
 */
package kd.epm.eb.opplugin.ApproveBill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.epm.eb.example.OperationHost;

/**
 * Bills 1 (AB-001: processes 101, 102) and 2 (AB-002: process 201), each process synced to its bill;
 * process 103 has the entity of 101 and no bill.
 */
class ApproveBillOperationTest {

    private static final String ILLEGAL_AB_002 = "审批单【AB-002】中的报表已同步到其他审批单，请检查。";

    @BeforeEach
    void seed() {
        // Values go by column order: a process row is id, entity, status, approvebill, submitter,
        // submittime, and every process starts at status '1' with submitter 5. Emptying all tables
        // first keeps each test apart from the others' writes.
        sql("delete from eb_approvebill", "delete from eb_approvebillentry", "delete from eb_reportprocess",
                "delete from eb_approvedesc", "delete from eb_approvebillreadrecord",
                "delete from eb_approvebillrejectstatus", "delete from wf_approvalrecord",
                "insert into eb_approvebill values (1, 'AB-001', 'A'), (2, 'AB-002', 'A')",
                "insert into eb_approvebillentry values (11, 1, 101), (12, 1, 102), (21, 2, 201)",
                "insert into eb_reportprocess values (101, 7, '1', 1, 5, null), (102, 8, '1', 1, 5, null),"
                        + " (103, 7, '1', 0, 5, null), (201, 9, '1', 2, 5, null)",
                "insert into eb_approvedesc values (1, 101, 'd1'), (2, 201, 'd2')",
                "insert into eb_approvebillreadrecord values (1, 1, 5), (2, 2, 5)",
                "insert into eb_approvebillrejectstatus values (1, 1, '1', 0, 5, null), (2, 2, '1', 0, 5, null)");
    }

    private static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(statement);
        }
    }

    /** The column's values, ordered by id and joined by commas. */
    private static String column(String table, String column) {
        // The aggregate always yields one row, hence get(0); over an empty table its value is
        // null, which a reject test checks.
        return DB.query("select listagg(" + column + ", ',') within group (order by id) v from " + table).get(0)
                .getString("v");
    }

    @Test
    void submitSetsProcessesUnderwayUnlessLoopSubmit() throws Exception {
        // loopSubmit=true leaves process and bill statuses as seeded.
        assertEquals("done: submit on 1 bill(s)", OperationHost.run("AuditOp", "submit", "1", "loopSubmit=true"));
        assertEquals("1,1,1,1", column("eb_reportprocess", "status"));
        assertEquals("A,A", column("eb_approvebill", "billstatus"));

        // Without it, 101 and 102 become UNDERWAY "2"; 103 and 201 keep "1" as they are not synced
        // to bill 1.
        assertEquals("done: submit on 1 bill(s)", OperationHost.run("AuditOp", "submit", "1"));
        assertEquals("2,2,1,1", column("eb_reportprocess", "status"));
        assertEquals("B,A", column("eb_approvebill", "billstatus"));
    }

    @Test
    void validationStopsAnOperationOnABillWhoseProcessIsSyncedToAnotherBill() throws Exception {
        // Bill 2 now also lists process 101, synced to bill 1, so only AB-002 is illegal and
        // validation stops the run before any status changes.
        sql("insert into eb_approvebillentry values (22, 2, 101)");
        assertEquals("invalid: " + ILLEGAL_AB_002, OperationHost.run("AuditOp", "submit", "1,2"));
        assertEquals("1,1,1,1", column("eb_reportprocess", "status"));
    }

    @Test
    void checkOnRejectionIsCancelledForAnIllegalBill() {
        sql("insert into eb_approvebillentry values (22, 2, 101)");
        AuditOp op = new AuditOp();
        // The plug-in is driven directly, without the host's validators and with a null operation
        // result.
        op.initialize(new OperateOption(), null);
        BeforeOperationArgs args = new BeforeOperationArgs("checkonrejection",
                DB.query("select id, billno from eb_approvebill where id = 2").toArray(new DynamicObject[0]));
        op.beforeExecuteOperationTransaction(args);
        assertTrue(args.isCancel());
        // The cancel text is the validator's message without the invalid: prefix.
        assertEquals(ILLEGAL_AB_002, args.getCancelMessage());
    }

    @Test
    void unsubmitWithdrawsTheBill() throws Exception {
        OperationHost.run("AuditOp", "unsubmit", "1");
        // INCOMPLETE is "0"; 103 and 201 are not synced to bill 1.
        assertEquals("0,0,1,1", column("eb_reportprocess", "status"));
        assertEquals("C,A", column("eb_approvebill", "billstatus"));
    }

    @Test
    void unsubmitFromReportDeletesABillOutsideTheWorkflow() throws Exception {
        // All processes start UNDERWAY so that 101 and 102 dropping to TEMPSAVE shows.
        sql("update eb_reportprocess set status = '2'");
        OperationHost.run("AuditOp", "unsubmit01", "1", "fromreport=fromreport");
        // Process 103 shares entity 7 with 101 yet keeps "2"; only bill 2's description and reject
        // status stay as seeded.
        assertEquals("1,1,2,2", column("eb_reportprocess", "status"));
        assertEquals("2", column("eb_approvebill", "id"));
        assertEquals("0,0,0,2", column("eb_reportprocess", "approvebill"));
        assertEquals("201", column("eb_approvedesc", "reportprocess"));
        assertEquals("0,1", column("eb_approvebillrejectstatus", "status"));
    }

    @Test
    void unsubmitFromReportOnlyUnlinksABillInTheWorkflow() throws Exception {
        // An approve record with business key '2' gives bill 2 an approval record, so the bill
        // survives while its entry 21 goes and process 201 is unlinked.
        sql("insert into wf_approvalrecord values ('2', 1, 'approve')");
        OperationHost.run("AuditOp", "unsubmit01", "2", "fromreport=fromreport");
        assertEquals("1,2", column("eb_approvebill", "id"));
        assertEquals("11,12", column("eb_approvebillentry", "id"));
        assertEquals("1,1,0,2", column("eb_reportprocess", "approvebill"));
    }

    @Test
    void deleteCleansTheBillsData() throws Exception {
        assertEquals("done: delete on 1 bill(s)", OperationHost.run("AuditOp", "delete", "1"));
        assertEquals("2", column("eb_approvebill", "id"));
        assertEquals("0,0,0,2", column("eb_reportprocess", "approvebill"));
        // Process 103 is not linked to bill 1, yet its submitter is cleared too because it shares
        // entity 7 with 101; 201 keeps 5.
        assertEquals("0,0,0,5", column("eb_reportprocess", "submitter"));
        assertEquals("201", column("eb_approvedesc", "reportprocess"));
        assertEquals("0,1", column("eb_approvebillrejectstatus", "status"));
    }

    @Test
    void deleteIsBlockedByASubmittedOrApprovedProcess() throws Exception {
        sql("update eb_reportprocess set status = '2' where id in (101, 102)",
                "update eb_reportprocess set status = '3' where id = 201");
        String outcome = OperationHost.run("AuditOp", "delete", "1,2");
        // Both bill numbers appear, joined by a full-width comma, and the test accepts either
        // order.
        assertTrue(outcome.matches("cancelled: 审批单【(AB-001，AB-002|AB-002，AB-001)】，存在状态为已提交或已审批的报表，请检查。"),
                outcome);
        // The host returns before its delete step, so both bills remain.
        assertEquals("1,2", column("eb_approvebill", "id"));
    }

    @Test
    void auditCompletesTheBill() throws Exception {
        OperationHost.run("AuditOp", "audit", "1");
        // COMPLETED is "3".
        assertEquals("3,3,1,1", column("eb_reportprocess", "status"));
        assertEquals("E,A", column("eb_approvebill", "billstatus"));
    }

    @Test
    void unauditTempSavesTheProcesses() throws Exception {
        sql("update eb_reportprocess set status = '3'");
        // Only 201, synced to bill 2, drops to TEMPSAVE; the others stay COMPLETED.
        OperationHost.run("AuditOp", "unaudit", "2");
        assertEquals("3,3,3,1", column("eb_reportprocess", "status"));
    }

    @Test
    void rejectRecordsTheBillsWhoseLastDecisionIsReject() throws Exception {
        // Bill 1's last decision, seq 2, is reject; bill 2's is approve.
        sql("update eb_reportprocess set status = '2'", "insert into wf_approvalrecord values ('1', 1, 'approve'),"
                + " ('1', 2, 'reject'), ('2', 1, 'reject'), ('2', 2, 'approve')");
        OperationHost.run("RejectRecordOp", "reject", "1,2");
        // 101, 102 and 201 go back to TEMPSAVE while 103, synced to no bill, stays "2".
        assertEquals("1,1,2,1", column("eb_reportprocess", "status"));
        assertNull(column("eb_approvebillreadrecord", "id"));
        // The third row sorts last by its new id and is for bill 1 only, with status '1' and
        // modifier 1, the host's user when eb.user is unset; the seeded rows are reset to '0' and
        // keep modifier 5.
        assertEquals("1,2,1", column("eb_approvebillrejectstatus", "approvebill"));
        assertEquals("0,0,1", column("eb_approvebillrejectstatus", "status"));
        assertEquals("5,5,1", column("eb_approvebillrejectstatus", "modifier"));
    }

    @Test
    void rejectChangesNothingOutsideTheAuditNode() throws Exception {
        // With no approval records, reject leaves processes, read records and reject statuses as
        // seeded.
        OperationHost.run("RejectRecordOp", "reject", "1");
        assertEquals("1,1,1,1", column("eb_reportprocess", "status"));
        assertEquals("1,2", column("eb_approvebillreadrecord", "id"));
        assertEquals("1,1", column("eb_approvebillrejectstatus", "status"));
    }
}
