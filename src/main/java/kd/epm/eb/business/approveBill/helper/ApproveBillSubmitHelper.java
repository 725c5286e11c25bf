/*
 * Shared singleton that writes status changes to approve bills and to the report processes synced
 * to them, each change as one update statement.
 */
package kd.epm.eb.business.approveBill.helper;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.epm.eb.common.enums.BgTaskStateEnum;

public class ApproveBillSubmitHelper {

    private static final ApproveBillSubmitHelper instance = new ApproveBillSubmitHelper();

    public static ApproveBillSubmitHelper getInstance() {
        return instance;
    }

    // 更新审批单状态
    public void updateBillStatus(Collection<Long> billIds, String status) {
        DB.execute("update eb_approvebill set billstatus = ? where id in (?)", status, billIds);
    }

    // 更新审批单同步的报表任务状态
    public void updateRptProcess(Collection<Long> billIds, BgTaskStateEnum state, OperateOption option,
            OperationResult result) {
        // Every process whose approvebill is among billIds gets the state's number, for example
        // "2" for UNDERWAY.
        DB.execute("update eb_reportprocess set status = ? where approvebill in (?)", state.getNumber(), billIds);
    }
}
