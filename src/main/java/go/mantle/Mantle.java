/*
 * Exposes a native library to Java through static and instance methods declared native, so every
 * call is forwarded to native code. Loading this class runs the static block, which loads the
 * library and then calls init. Domain wraps a Seq.Ref handle passed to Seq.Proxy, and Java code
 * obtains instances from NewDomain, LinkDomain or Subdomain.
 */
package go.mantle;

import go.Seq;

import java.util.Arrays;

public abstract class Mantle {
  static {
    // Seq.touch must run first so the native library is loaded before init, since calling a native
    // method whose library is not loaded throws UnsatisfiedLinkError.
    Seq.touch(); // for loading the native library
    init();
  }

  /**
   * A private constructor on an abstract class means no instance can be created, so callers use
   * only the static methods.
   */
  private Mantle() {} // uninstantiable
 
  // touch triggers the static initialization of this class
  public static void touch() {}
   
  private static native void init();
   
  public static native void Application(String toDo);
   
  public static native void Debug(String toDo);
   
  public static native void Error(String toDo);
   
  public static native void Info(String toDo);
   
  public static final class Domain extends Seq.Proxy {
    /**
     * The constructor is private, so Java callers cannot wrap a Seq.Ref themselves and must use
     * the native factory methods.
     */
    private Domain(Seq.Ref ref) { super(ref); }
     
    @Override public boolean equals(Object o) {
      if (o == null || !(o instanceof Domain)) {
        return false;
      }
      Domain that = (Domain)o;
       
      return true;
    }
     
    /**
     * Hashing an empty array gives the same constant for every Domain, which keeps hashCode
     * consistent with equals, since equals compares no fields.
     */
    @Override public int hashCode() {
      return Arrays.hashCode(new Object[] {});
    }
     
    @Override public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("Domain").append("{");
      return b.append("}").toString();
    }
     
    public native void Call(String procedureURI, String callID, String args, String kwargs);
     
    public native void CallExpects(String callID, String expectedResult);
     
    public native void Join(String realm, String details);
     
    public native void Leave();
     
    public native Domain LinkDomain(String dealerURL);
     
    public native void MentleLoginDomain(String realm, String account, String password, String toDo);
     
    public native void MentleRegisterDomain(String realm, String sponsorURI, String account, String password, String email, String toDo);
     
    public native void Publish(String topicURI, String pubID, String args, String kwargs);
     
    public native String Receive();
     
    public native void Register(String procedureURI, String registerID, String registration, String testament, String toDo);
     
    public native Domain Subdomain(String ID);
     
    public native void Subscribe(String topicURI, String subID, String subscription, String toDo, String options);
     
    public native void Unregister(String registerID, String procedureURI, String toDo);
     
    public native void Unsubscribe(String subID, String topicURI, String toDo);
     
    public native void Yield(String callID, String yield);
     
    public native void YieldError(String callID, String args, String kwargs);
    
  }
   
  public static native Domain NewDomain(String URL);
   
  public static native void SetCuminLoose();
   
  public static native void SetCuminOff();
   
  public static native void SetCuminStrict();
   
  public static native void SetFabric(String url);
   
  public static native void SetFabricDev();
   
  public static native void SetFabricLocal();
   
  public static native void SetFabricProduction();
   
  public static native void SetFabricSandbox();
   
  public static native void SetLogLevelApp();
   
  public static native void SetLogLevelDebug();
   
  public static native void SetLogLevelErr();
   
  public static native void SetLogLevelInfo();
   
  public static native void SetLogLevelOff();
   
  public static native void SetLogLevelWarn();
   
  public static native void SetRegistrar(String url);
   
  public static native void Warn(String toDo);
    
}
