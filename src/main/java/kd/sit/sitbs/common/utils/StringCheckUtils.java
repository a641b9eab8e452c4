/*
 * Reports whether a text contains any of the given strings. A null text or a null list gives
 * false.
 */
package kd.sit.sitbs.common.utils;

import java.util.List;

/**
 * 字符串校验工具
 *
 */
public final class StringCheckUtils {

    private StringCheckUtils() {
    }

    /**
     * 是否包含特殊字符
     */
    public static boolean isContainSpecialChar(String text, List<String> specialChars) {
        if (text == null || specialChars == null) {
            return false;
        }
        // This is a plain substring test. For example, "a#b" with ["#"] is true, and an empty list
        // gives false.
        return specialChars.stream().anyMatch(text::contains);
    }
}
