package kd.bos.dataentity.resource;

/** Host platform stand-in: resource manager: the given text is the text of every locale. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String resourceId, String project, Object... args) {
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
