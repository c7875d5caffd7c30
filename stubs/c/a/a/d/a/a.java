/* Stand-in for the Play licensing library's obfuscator (obfuscated name a); the refusing checker never reads it. */
package c.a.a.d.a;

public class a {

    public a(byte[] salt, String packageName, String deviceId) {
    }
}
