package kd.fi.cas.business.helper;

/**
 * 字符串工具
 */
public class StringHelper {

    /**
     * 截取字符串，超过最大长度时只保留前 maxLength 个字符
     *
     * @param str 字符串，可为空
     * @param maxLength 最大长度
     */
    public static String subString(String str, int maxLength) {
        // A null string or a negative maxLength returns the input unchanged; e.g. ("abcdef", 4)
        // gives "abcd".
        if (str == null || maxLength < 0 || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }
}
