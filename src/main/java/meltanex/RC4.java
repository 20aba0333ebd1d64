/*
 * Builds a 256-byte permutation from the key in the constructor, then XORs each message byte with
 * a byte taken from a per-call copy of it. The keystream depends only on the key and the byte
 * position, so decrypt just reruns encrypt.
 */
package meltanex;

public class RC4 {
    private byte[] sBox = new byte[256];
    private byte[] key_box = new byte[256];

    public RC4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            int j = key.length;
            sBox[i] = (byte) i;
            // Key bytes repeat cyclically, and an empty key makes i % j throw ArithmeticException.
            key_box[i] = key[i % j];
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Bytes are signed, so this sum can be negative; the mask keeps the index in 0..255,
            // so -3 % 256 & 0xFF gives 253.
            j = (j + sBox[i] + key_box[i]) % 256 & 0xFF;
            //swap
            byte temp = sBox[i];
            sBox[i] = sBox[j];
            sBox[j] = temp;
        }
    }

    public static String byteToString(byte[] b) {
        return b.toString();
    }

    public static byte[] stringToByte(String s) {
        return s.getBytes();
    }

    public byte[] encrypt(byte msg[]) {

        int i = 0, j = 0, k = 0;
        byte[] s = sBox.clone();

        byte[] pwd_crypt = msg;
        byte pwd[] = new byte[pwd_crypt.length];

        for (k = 0; k < pwd_crypt.length; k++) {
            j = (j + 1) % 256 & 0xFF;
            i = (i + s[j]) % 256 & 0xFF;
            byte temp = s[k];
            s[k] = s[i];
            s[i] = temp;
            pwd[k] = (byte) (s[(s[j] + s[i]) % 256 & 0xFF] ^ pwd_crypt[k]);
        }

        return pwd;

    }

    public byte[] decrypt(byte msg[]) {
        return encrypt(msg);
    }
}
