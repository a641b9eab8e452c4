// Stand-in for the host platform: the multilingual text resources; here the given text itself.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {

    private ResManager() {
    }

    /**
     * The text, formatted with the args when there are any.
     */
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
