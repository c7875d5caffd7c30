/* Stand-in for the Play licensing library's checker callback (obfuscated name d_2). */
package c.a.a.d.a;

public interface d_2 {

    void allow(int policyReason);

    void dontAllow(int policyReason);

    void applicationError(int errorCode);
}
