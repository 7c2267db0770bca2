/*
 * Starts the context with alum.aio.enable=false and inspects the captured console output and the
 * configured port.
 */
package xin.alum.aio;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * alum.aio.enable=false：启动时提示服务已关闭，不监听端口
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(properties = {"alum.aio.port=" + AioClient.PORT, "alum.aio.enable=false"})
class DisabledTest {

    @Test
    void bindsNoPort(CapturedOutput output) {
        assertTrue(output.getAll().contains("服务已关闭"));
        // A refused connection shows that nothing listens on the port; if the connect succeeded,
        // the socket would be closed at once and the assertion would fail.
        assertThrows(ConnectException.class, () -> new Socket("localhost", AioClient.PORT).close());
    }
}
