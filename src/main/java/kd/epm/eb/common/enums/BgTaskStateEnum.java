/*
 * Each state's number is the string written to eb_reportprocess.status, from "0" for INCOMPLETE to
 * "3" for COMPLETED.
 */
package kd.epm.eb.common.enums;

/**
 * 报表任务状态
 */
public enum BgTaskStateEnum {
    INCOMPLETE("0"),
    TEMPSAVE("1"),
    UNDERWAY("2"),
    COMPLETED("3");

    private final String number;

    BgTaskStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
