// Stand-in for the Cosmic platform's ResManager: the given text, with {0} and %s placeholders filled.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%s") || text.matches("(?s).*%\\d+\\$s.*")) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
