/*
 * Runs a fixed sequence of Mantle domain calls, then asserts that every message app's Receive
 * returns, joined in order, equals one expected transcript.
 */
package go.mantle;

// make runs this with -ea, then checks the log lines in its stderr.
public class MantleTest {
  public static void main(String[] args) {
    Mantle.Domain app = Mantle.NewDomain("app"), a = app.Subdomain("a"), link = app.LinkDomain("app.a");
    a.Join("realm", "{}");
    Mantle.SetFabricLocal();
    app.Join("realm", "{}");
    Mantle.SetRegistrar("reg");
    a.MentleRegisterDomain("realm", "", "ann", "", "", "");
    a.Subscribe("news", "s1", "", "", "");
    link.Subscribe("news", "s2", "", "", "");
    a.Unsubscribe("s1", "news", "");
    app.Publish("a.news", "p1", "[1]", "{}");
    a.Register("sum", "r1", "", "", "");
    link.Call("sum", "c1", "[1]", "{}");
    a.Yield("c1", "[2]");
    Mantle.SetCuminStrict();
    link.CallExpects("c1", "[3]");
    a.Yield("c1", "[2]");
    Mantle.SetLogLevelErr();
    Mantle.Warn("hidden");
    Mantle.Error("shown");
    link.Leave();
    String got = "";
    // The loop stops at the first null from Receive, and messages are joined without separators,
    // so the expected string lists them back to back.
    for (String message; (message = app.Receive()) != null; ) got += message;
    // The expected text uses single quotes, which become double quotes before comparing; on
    // mismatch, the assertion message is the received text.
    assert got.equals(("[3,{},'wamp.error.no_fabric'][2,1,{}][2,2,{'authid':'ann','authprovider':'reg'}]"
        + "[36,'s2','p1',{},[1],{}][68,'c1','r1',{},[1],{}][50,'c1',{},[2]]"
        + "[8,48,'c1',{},'wamp.error.invalid_argument',[2]][6,{},'wamp.close.normal']").replace('\'', '"')) : got;
    System.out.println("1 passed, 0 failed");
  }
}
