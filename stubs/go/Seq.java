// Stand-in for gomobile's go.Seq: only the members that Mantle.java uses.
package go;

public final class Seq {
  static {
    System.loadLibrary("gojni");
  }

  public static void touch() {}

  public abstract static class Proxy {
    final int refnum;

    protected Proxy(Ref ref) { refnum = ref.refnum; }
  }

  /**
   * This Ref holds only a refnum; gomobile's Ref also keeps the object and a reference count.
   */
  public static final class Ref {
    final int refnum;

    Ref(int refnum) { this.refnum = refnum; }
  }
}
