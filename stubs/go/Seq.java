// Stand-in for gomobile's go.Seq: only the members that Mantle.java uses.
package go;

public final class Seq {
  static {
    System.loadLibrary("gojni");
  }

  public static void touch() {}

  public abstract static class Proxy {
    final Ref ref;

    protected Proxy(Ref ref) { this.ref = ref; }
  }

  public static final class Ref {
    final int refnum;

    Ref(int refnum) { this.refnum = refnum; }
  }
}
