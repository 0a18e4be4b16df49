package dk.zalnonia.rdp;

import org.junit.After;
import org.junit.Before;
import stubs.RemotePc;

/** Tests that talk to the stand-in PC on loopback; their sessions close after each test. */
abstract class WithPc {
    RemotePc pc;

    @Before
    public void startPc() throws Exception {
        pc = new RemotePc("127.0.0.1", 0, "user", "secret");
    }

    @After
    public void stopPc() throws Exception {
        Ui.close_sessions();
        pc.stop();
    }
}
