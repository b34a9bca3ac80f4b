/*
 * Converts between raw bytes, hex text and strings for UART data, with no shared state between
 * methods. hexStringToBytes and hexStringToString both drop spaces and read pairs of hex digits;
 * the second then decodes the bytes as GBK text. bytesToHex writes bytes as uppercase
 * space-separated pairs, and stringToHex writes each char's code as lowercase hex with no
 * separator.
 */
package cn.zenmerel.uartlib.f;

public class HexUtil {

    /**
     * Hex字符串转字符串
     */
    public static String hexStringToString(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return "";
        }
        hexString = hexString.replace(" ", "");
        String newString = hexString;
        // An odd trailing digit is dropped: "ABC" gives the single byte 0xAB.
        int byteslength = hexString.length() / 2;
        byte[] bytes = new byte[byteslength];
        for (int i = 0; i < byteslength; i++) {
            // A pair that fails to parse prints its stack trace and leaves that byte 0.
            try {
                bytes[i] = (byte) (Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16) & 0Xff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If GBK decoding fails, the space-stripped input is returned unchanged.
        try {
            newString = new String(bytes, "gbk");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newString;
    }

    /**
     * bytes转换为Hex
     */
    public static String bytesToHex(byte[] bytes, int msgLength) {
        // A msgLength beyond the array gives "", not a truncated result.
        if (bytes == null || bytes.length == 0 || msgLength > bytes.length) {
            return "";
        }
        StringBuffer sb = new StringBuffer(Math.min(bytes.length, msgLength));
        for (int i = 0; i < Math.min(bytes.length, msgLength); i++) {
            String temp = Integer.toHexString(bytes[i] & 0xff);
            if (temp.length() < 2) {
                sb.append(0);
            }
            // Each pair, the last included, is followed by a space: {5, -1} with length 2 gives
            // "05 FF ".
            sb.append(temp.toUpperCase() + " ");
        }
        return sb.toString();
    }

    /**
     * Hex字符串转byte
     *
     * @param inHex 待转换的Hex字符串
     * @return 转换后的byte
     */
    public static byte[] hexStringToBytes(String inHex) {
        if (inHex == null) {
            return new byte[]{};
        }
        char[] in = new char[inHex.length()];
        int i, n, len, count = 0;
        char[] c = inHex.toCharArray();

        for (i = 0; i < c.length; i++) {
            if (c[i] != ' ') {
                in[count] = c[i];
                count++;
            }
        }
        // An odd digit count is padded with a zero low nibble: "abc" gives nibbles 10, 11, 12, 0
        // and so bytes 0xAB, 0xC0.
        len = (count % 2 == 0) ? count : count + 1;
        if (len == 0) {
            return new byte[]{};
        }
        int[] inInt = new int[len];
        inInt[len - 1] = 0;

        for (i = 0; i < count; i++) {
            n = in[i];
            // Characters outside 0-9, a-f and A-F leave their nibble 0.
            if ((n >= 0x30) && (n <= 0x39)) {
                inInt[i] = n - 0x30;
            } else if ((n >= 0x61) && (n <= 0x66)) {
                inInt[i] = n - 0x61 + 10;
            } else if ((n >= 0x41) && (n <= 0x46)) {
                inInt[i] = n - 0x41 + 10;
            }
        }

        len = len / 2;
        byte[] out = new byte[len];

        for (i = 0; i < len; i++) {
            n = i * 2;
            out[i] = (byte) ((inInt[n] * 16) + inInt[n + 1]);
        }

        return out;
    }

    /**
     * 字符串转换成十六进制字符串
     */
    public static String stringToHex(String str) {
        String hexString = "";
        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i);
            String hex = Integer.toHexString(ch);
            // Only codes below 16 are padded, and codes above 0xFF give three or four digits, so
            // the output is not fixed-width: "A\n" gives "410a".
            if (hex.length() < 2) {
                hexString += 0;
            }
            hexString += hex;
        }
        return hexString;
    }

}
