/*
 * Drives approval-bill operations on the "eb_approvebill" form, moving the linked report tasks and
 * the bill status forward or back after each operation commits. For delete,
 * beforeExecuteOperationTransaction blocks bills whose report tasks are underway or completed. It
 * also stores three sets of report-process ids as JSON in the operation option variables.
 * endOperationTransaction later reads those sets back to delete synced bills, clear submit info,
 * delete linked descriptions and reset rejected bills. Those option variables are the only state
 * carried between the two phases, so the delete cleanup depends on the before phase having run for
 * the same operation.
 */
package kd.epm.eb.opplugin.ApproveBill;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillWF;
import kd.epm.eb.business.approveBill.helper.ApproveBillSubmitHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 审批流审批动作
 */
public class AuditOp extends AbstractOperationServicePlugIn {

    /**
     * Operation keys matched in two switches. endOperationTransaction lower-cases the key before
     * matching, but beforeExecuteOperationTransaction compares it exactly as given.
     */
    private static final String BTN_DELETE = "delete";
    /**
     * "unsubmit01" and "unsubmit" take different branches. The first reverts tasks to temp-save
     * and then deletes or unlinks the bills. The second marks bills "C" and tasks incomplete.
     */
    private static final String BTN_UNSUBMIT = "unsubmit01";
    private static final String BTN_UNSUBMIT_WF = "unsubmit";
    private static final String BTN_REJECT = "reject";
    private static final String BTN_SUBMIT = "submit";
    private static final String BTN_AUDITPASS = "auditpass";
    private static final String BTN_AUDIT = "audit";
    private static final String BTN_UNAUDIT = "unaudit";
    private static final String CON_BILLSTATUS = "billstatus";
    /**
     * Bill number field, read in deleteValidate to name each blocked bill in the cancel message.
     */
    private static final String CON_BILLNO = "billno";

    private static final Log log = LogFactory.getLog(AuditOp.class);

    protected String getFormId() {
        return "eb_approvebill";
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator added here is the same class that checkRejection calls directly through
        // checkBillsValid.
        e.addValidator(new ApproveBillValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        log.info(StringUtils.join(new String[]{"submitReport_endOperationTransaction!",e.getOperationKey().toLowerCase()}));

        // A key that matches no case leaves the data untouched apart from the two log lines.
        switch (e.getOperationKey().toLowerCase()) {
            case BTN_SUBMIT:
                OperateOption option = getOption();
                // Submit updates anything only when both the option and its variables are present
                // and loopSubmit is not "true". Otherwise this branch does nothing.
                if (option != null) {
                    Map<String,String> variables = option.getVariables();
                    if (variables != null) {
                        String loopSubmit = variables.get("loopSubmit");
                        try {
                            if (!StringUtils.equals(loopSubmit, "true")) {
                                log.info("submit one approveBill.");
                                // canSubmitBills does no filtering, so every entity in the
                                // operation is moved. Report tasks go to underway first, then
                                // bills go to status "B".
                                Set<Long> approveBillIdSet = canSubmitBills(e.getDataEntities());
                                // 改报表任务为进行中
                                ApproveBillSubmitHelper.getInstance().updateRptProcess(approveBillIdSet,
                                        BgTaskStateEnum.UNDERWAY, getOption(), getOperationResult());

                                // 提交，更新单据状态为审批中
                                ApproveBillSubmitHelper.getInstance().updateBillStatus(approveBillIdSet, "B");
                            }
                        } catch (Exception ex) {
                            log.error(ex);
                            // Business exceptions pass through with their own message. Any other
                            // failure is logged and replaced by a generic localized error, so its
                            // cause appears only in the log.
                            if (ex instanceof KDBizException) {
                                throw ex;
                            }
                            throw new KDBizException(ResManager.loadKDString("提交单据发生异常，请联系管理员。","AuditOp_01","epm-eb-formplugin",new Object[0]));
                        }
                    }
                }
                break;
            case BTN_UNSUBMIT:
                // 改报表任务为暂存
                ApproveBillSubmitHelper.getInstance().updateRptProcess(getSelBillIds(e), BgTaskStateEnum.TEMPSAVE,
                        getOption(), getOperationResult());
                // delete() deletes or only unlinks the bills, depending on the "fromreport" option
                // variable. getSelBillIds builds a fresh set on each call.
                delete(getSelBillIds(e));
                break;
            case BTN_UNSUBMIT_WF:
                // Unlike "unsubmit01", this path keeps the bills and sets them to "C", with report
                // tasks incomplete.
                doReject(canSubmitBills(e.getDataEntities()));
                break;
            case BTN_DELETE:
                // The three id sets were stored by beforeExecuteOperationTransaction. A missing
                // variable yields an empty set, so the matching cleanup step runs on nothing.
                Set<Long> savedProcessIds = getSavedProcessIds("refAllProcessIds");
                deleteApproveBill(savedProcessIds);

                Set<Long> allEntityProcessIds = getSavedProcessIds("refProcessIds_all");
                ApproveUtils.getInstance().clearProcessSubmitInfo(allEntityProcessIds);

                // 批量删除关联文件
                Set<Long> reportProcessIds = getSavedProcessIds("refProcessIds");
                ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);

                // 更新回退单据状态
                ApproveUtils.getInstance().updateRejectBillStatus(getSelBillIds(e), reportProcessIds);
                break;
            case BTN_AUDIT:
            // Both audit keys finish the linked report tasks and set bills to "E".
            case BTN_AUDITPASS:
                // 改报表任务为已完成
                Set<Long> selBillIds = getSelBillIds(e);
                ApproveBillSubmitHelper.getInstance().updateRptProcess(selBillIds, BgTaskStateEnum.COMPLETED, getOption(), getOperationResult());
                ApproveBillSubmitHelper.getInstance().updateBillStatus(selBillIds, "E");
                break;
            // Unaudit only reverts report tasks to temp-save. The bill status is not changed here.
            case BTN_UNAUDIT:
                // 反审核，改报表任务为暂存
                ApproveBillSubmitHelper.getInstance().updateRptProcess(getSelBillIds(e), BgTaskStateEnum.TEMPSAVE,
                        getOption(), getOperationResult());
                break;
        }

        log.info("submitReport_endOperationTransaction_end");
    }

    private void doReject(Set<Long> canDoBills) {
        // Bill status is changed before the report tasks, the reverse of the submit order.
        ApproveBillSubmitHelper.getInstance().updateBillStatus(canDoBills, "C");
        ApproveBillSubmitHelper.getInstance().updateRptProcess(canDoBills, BgTaskStateEnum.INCOMPLETE,
                getOption(), getOperationResult());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        switch (e.getOperationKey()) {
            case "checkonrejection":
                checkRejection(e);
                break;
            // The delete case validates first and then stores the id sets. setCancel does not stop
            // this method, so the sets are stored even when the delete is cancelled.
            case BTN_DELETE:
                // 判断是否能删除审批单
                Set<Long> selBillIds = getSelBillIds(e);
                // These ids feed both the status check and the later synced-bill deletion under
                // "refAllProcessIds".
                Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(selBillIds);
                // 验证
                deleteValidate(e, approveReportProcessIds);
                // 缓存，供删除后使用
                saveRefProcessId(approveReportProcessIds, "refAllProcessIds");


                // 批量获取审批单关联的填报任务
                Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(selBillIds);
                saveRefProcessId(reportProcessIds, "refProcessIds");

                // Stored under "refProcessIds_all" and used after commit to clear submit info.
                Set<Long> allEntityProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessInfoWithAllEntity(selBillIds);
                saveRefProcessId(allEntityProcessIds, "refProcessIds_all");
                break;
        }
    }

    private void saveRefProcessId(Set<Long> reportProcessIds, String variableKey) {
        // The set is stored as a JSON string under variableKey, which is how it reaches
        // endOperationTransaction through the shared option.
        getOption().setVariableValue(variableKey, SerializationUtils.toJsonString(reportProcessIds));
    }

    private Set<Long> getSavedProcessIds(String variableKey) {
        // An absent or empty variable gives a new empty set instead of a parse.
        String refProcessIds = getOption().getVariableValue(variableKey, "");
        if (StringUtils.isEmpty(refProcessIds)) {
            return new HashSet<>(16);
        }
        return SerializationUtils.fromJsonString(refProcessIds, HashSet.class);
    }

    /**
     * 审批单中存在报表状态为“已提交”或“已审批”，则报错
     */
    private void deleteValidate(BeforeOperationArgs e, Set<Long> reportProcessIds) {
        // An empty entity array or an empty id set returns without cancelling. Otherwise the
        // operation is cancelled when any listed report task has the UNDERWAY or COMPLETED status
        // number.
        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        Set<Long> approvebillIds = new HashSet<>(16);
        // Maps bill id to bill number so the message can name each bill that owns a blocked task.
        Map<Long, String> approvebillNames = new HashMap<>(16);
        // 获取审批单ID
        for (DynamicObject dynamicObject : dynamicObjects) {
            approvebillIds.add(IDUtils.toLong(dynamicObject.getPkValue()));
            approvebillNames.put(IDUtils.toLong(dynamicObject.getPkValue()), dynamicObject.getString(CON_BILLNO));
        }
        if (CollectionUtils.isNotEmpty(approvebillIds)) {
            if (CollectionUtils.isEmpty(reportProcessIds)) {
                return;
            }
            // 获取报表任务集合
            QFilter qFilter = new QFilter("id", "in", reportProcessIds);
            // Only status and the owning approval bill are read for each report task.
            DynamicObjectCollection reportProcess = QueryServiceHelper.query("eb_reportprocess",
                    "status,approvebill", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(reportProcess)) {
                StringBuilder sb = new StringBuilder();
                Set<Long> errApprovebillIds = new HashSet<>(16);
                for (DynamicObject process : reportProcess) {
                    // 遍历报表任务，是否有报表状态为“已提交”或“已审批”的情况
                    if (StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), process.getString("status"))
                            || StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), process.getString("status"))) {
                        // 存在报表状态为“已提交”或“已审批”，则报错
                        e.setCancel(true);
                        // 同一审批单只记录一次
                        if (errApprovebillIds.add(process.getLong("approvebill"))) {
                            sb.append(approvebillNames.get(process.getLong("approvebill")))
                                    .append("，");
                        }
                    }
                }
                if (StringUtils.isNotEmpty(sb.toString())) {
                    // Names are joined with a full-width comma and the final comma is cut off. For
                    // example, blocked tasks under bills numbered A, A and B give "A，B".
                    e.setCancelMessage(ResManager.loadResFormat("审批单【%1】，存在状态为已提交或已审批的报表，请检查。", "AuditOp_5",
                            "epm-eb-opplugin", sb.toString().subSequence(0, sb.length() - 1)));
                }
            }
        }
    }

    private void checkRejection(BeforeOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[dynamicObjects.length];
        for (int i = 0; i < dynamicObjects.length; i++) {
            // Each entity is wrapped with its array position as both its row index and data index,
            // so the validator's results line up with the input order.
            dataEntities[i] = new ExtendedDataEntity(dynamicObjects[i], i, i);
        }

        // One-element array used as an out-parameter for the validator's error text.
        String[] errMsg = new String[1];
        // checkBillsValid returns true when the bills are invalid, and that cancels the operation
        // with the first message.
        boolean illegal = new ApproveBillValidator().checkBillsValid(dataEntities, null, errMsg);
        if (illegal) {
            e.setCancel(true);
            e.setCancelMessage(errMsg[0]);
        }
    }

    /**
     * 单据删除时删除同步单据
     */
    private void deleteApproveBill(Collection<Long> reportProcessId) {
        ReportProcessUtil.deleteApproveBill(reportProcessId);
    }

    /**
     * 撤销提交时，按条件删除审批单或解除关联
     */
    private void delete(Set<Long> canDoBills) {
        // With no option variables the method returns at once, so bills are neither deleted nor
        // unlinked.
        Map<String,String>  variables = getOption().getVariables();
        if (variables == null || variables.size() == 0) {
            return;
        }
        // 获取变量，判断是否是单据删除的单据
        boolean delBill = checkCanDeleteApproveBill(variables, canDoBills);
        if (delBill) {
            // 需要删除审批单数据
            // 获取审批单对应报表任务
            Set<Long> approveReportProcessIds = ApproveUtils.getInstance().getApproveReportProcessIds(canDoBills);
            // 批量获取审批单关联的填报任务
            Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(canDoBills);

            // 删除审批单
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"),
                    canDoBills.toArray());
            // 删除同步数据
            ReportProcessUtil.deleteApproveBill(approveReportProcessIds);
            // Cleanup after deletion: synced bills first, then linked descriptions, then the
            // reject status of the deleted bills.
            ApproveUtils.getInstance().deleteRefApproveDesc(reportProcessIds);
            // 更新回退单据状态
            ApproveUtils.getInstance().updateRejectBillStatus(canDoBills, reportProcessIds);
        } else {
            // Not deletable, so only the link is removed by deleteRelBailOrg and the bills remain.
            ApproveUtils.getInstance().deleteRelBailOrg(canDoBills);
        }
    }

    private boolean checkCanDeleteApproveBill(Map<String, String> variables, Set<Long> canDoBills) {
        boolean containsKey = variables.containsKey("fromreport");
        // 填报关联的审批单未进入审批流，允许删除
        return containsKey && "fromreport".equals(getOption().getVariableValue("fromreport"))
                && !new ApproveBillWF().hasApproveRecord(IDUtils.toLong(canDoBills.toArray()[0]));
    }

    private Set<Long> getSelBillIds(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Duplicate ids collapse in the set. An empty entity array gives an empty set.
        Set<Long> returns = new HashSet<Long>(dataEntities.length);
        if (dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                returns.add(dataEntity.getLong("id"));
            }
        }
        return returns;
    }

    private Set<Long> getSelBillIds(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Same logic as the BeforeOperationArgs overload, reading the "id" field of each entity.
        Set<Long> returns = new HashSet<Long>(dataEntities.length);
        if (dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                returns.add(dataEntity.getLong("id"));
            }
        }
        return returns;
    }

    /**
     * 判断可提交的单据
     */
    private Set<Long> canSubmitBills(DynamicObject[] dataEntities) {
        // Returns the id of every entity. No submit condition is checked.
        Set<Long> returns = new HashSet<Long>(dataEntities.length);
        if (dataEntities.length > 0) {
            for (DynamicObject dataEntity : dataEntities) {
                returns.add(dataEntity.getLong("id"));
            }
        }
        return returns;
    }

    /**
     * 更新审批单状态
     */
    protected void updateBillStatus(Set<Long> fids, String status) {
        ApproveBillSubmitHelper.getInstance().updateBillStatus(fids,status);
    }
}
