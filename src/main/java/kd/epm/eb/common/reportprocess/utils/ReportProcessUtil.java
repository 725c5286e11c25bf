/*
 * Writing 0 to approvebill marks each process as synced to no bill, the value ApproveBillValidator
 * skips.
 */
package kd.epm.eb.common.reportprocess.utils;

import java.util.Collection;

import kd.bos.db.DB;

public class ReportProcessUtil {

    /**
     * 解除报表任务与审批单的同步
     */
    public static void deleteApproveBill(Collection<Long> reportProcessIds) {
        DB.execute("update eb_reportprocess set approvebill = 0 where id in (?)", reportProcessIds);
    }
}
