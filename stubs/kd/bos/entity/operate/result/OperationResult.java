package kd.bos.entity.operate.result;

/** Host platform stand-in: operation result, which the host hands to the plug-in. */
public class OperationResult {
}
