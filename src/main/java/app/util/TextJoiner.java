/*
 * Joins a prefix, one delimiter character and a suffix into a string.
 */
package app.util;

/**
 *    desc   : 字符拼接器
 */
public final class TextJoiner {

    public static String join(String prefix, char delimiter, String suffix) {
        return prefix + delimiter + suffix;
    }
}
