package go.mantle;

import java.nio.file.*;

// make runs this with -ea and its stderr in target/stderr, which the log check reads back.
public class MantleTest {
  public static void main(String[] args) throws Exception {
    Mantle.Domain app = Mantle.NewDomain("app"), alpha = app.Subdomain("alpha");
    alpha.Join("realm", "{}");
    Mantle.SetFabricLocal();
    app.Join("realm", "{}");
    String got = app.Receive() + alpha.Receive();
    assert got.equals("[3,{},\"wamp.error.no_fabric\"][2,0,{}]") : got;

    Mantle.SetLogLevelErr();
    Mantle.Warn("hidden");
    Mantle.Error("shown");
    String log = Files.readString(Path.of("target/stderr"));
    assert log.contains("Error: shown") && !log.contains("hidden") : log;
    System.out.println("2 passed, 0 failed");
  }
}
