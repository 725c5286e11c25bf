/*
 * Acts out the calls one operation gets, in order, and returns a one-line outcome. run loads the
 * named bills, sets the current user and option variables, then calls the plug-in's validators,
 * beforeExecuteOperationTransaction and endOperationTransaction, stopping at the first step that
 * refuses. The outcome starts with invalid, cancelled, failed or done.
 */
package kd.epm.eb.example;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Plays the host platform's part of one operation on approve bills; its arguments are in the README.
 */
public class OperationHost {

    public static void main(String[] args) throws ReflectiveOperationException {
        System.out.println(run(args));
    }

    public static String run(String... args) throws ReflectiveOperationException {
        // args[0] is a class name under kd.epm.eb.opplugin.ApproveBill, such as AuditOp, with an
        // accessible no-argument constructor.
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class
                .forName("kd.epm.eb.opplugin.ApproveBill." + args[0]).getDeclaredConstructor().newInstance();
        String operationKey = args[1];
        List<Long> ids = Arrays.stream(args[2].split(",")).map(Long::valueOf).toList();
        // Ids without a bill row are dropped, so "1,99" with only bill 1 present runs on one bill.
        DynamicObject[] bills = QueryServiceHelper.query("eb_approvebill", "id,billno,billstatus",
                new QFilter("id", "in", ids).toArray()).toArray(new DynamicObject[0]);
        // eb.user gives the user, default 1.
        RequestContext.get().setCurrUserId(Long.getLong("eb.user", 1L));
        OperateOption option = new OperateOption();
        for (String variable : Arrays.copyOfRange(args, 3, args.length)) {
            // Split at the first '=' only, so a value may contain '='; an argument without '='
            // throws.
            String[] nameValue = variable.split("=", 2);
            option.setVariableValue(nameValue[0], nameValue[1]);
        }
        plugIn.initialize(option, new OperationResult());

        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorsArgs);
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i], i, i);
        }
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            // The first validator with errors ends the run before either transaction event of the
            // plug-in is called.
            if (!validator.getErrorMessages().isEmpty()) {
                return "invalid: " + String.join(" ", validator.getErrorMessages());
            }
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, bills);
        plugIn.beforeExecuteOperationTransaction(beforeArgs);
        if (beforeArgs.isCancel()) {
            return "cancelled: " + beforeArgs.getCancelMessage();
        }
        // The host deletes the bill rows before endOperationTransaction, so the plug-in works from
        // bills already gone from eb_approvebill.
        if ("delete".equals(operationKey)) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_approvebill"), ids.toArray());
        }
        try {
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
        } catch (KDBizException e) {
            return "failed: " + e.getMessage();
        }
        return "done: " + operationKey + " on " + bills.length + " bill(s)";
    }
}
