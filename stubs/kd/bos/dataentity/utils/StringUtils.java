package kd.bos.dataentity.utils;

/** Host platform stand-in: string utilities: those of commons-lang3. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
