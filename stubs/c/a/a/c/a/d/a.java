/* Stand-in for Play Core's task completion listener (obfuscated name a). */
package c.a.a.c.a.d;

public interface a {

    void a(e_2 task);
}
