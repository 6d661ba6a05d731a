/*
 * Runs one session in a busy loop until the session is ready to close, sleeping 1 ms only when a
 * poll did no work. It prints status changes and received messages. When the initiator reaches
 * SESSION_CONNECTED, it queues every text as a UTF-8 message of type 5 and then asks to close,
 * which starts the logout. Both processes must share APPLICATION_ID and be given the same
 * application version, or the logon is rejected.
 */
package lansaren.ebit.endpoint.session.example;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.ebit.endpoint.session.Session;
import lansaren.ebit.endpoint.session.SessionContext;
import lansaren.ebit.endpoint.session.SessionStatus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A caller run from the command line with: role (acceptor or initiator), host, port, application
 * version, then the texts the initiator sends once logged on. The acceptor runs until stopped; the
 * initiator logs out after its texts, or closes on its first exception.
 */
public final class SessionExample extends Session {

    /**
     * Fixed in the class, so that both processes run from it agree on the application id that is
     * checked at logon.
     */
    private static final long APPLICATION_ID = 0x4558414D504C45L;
    private static final int MESSAGE_TYPE = 5;

    private final List<String> texts;

    private SessionExample(SessionContext context, List<String> texts) {
        super(context);
        this.texts = texts;
    }

    public static void main(String[] args) throws InterruptedException {
        SessionContext context = new SessionContext()
            .acceptor(args[0].equals("acceptor"))
            .host(args[1])
            .port(Integer.parseInt(args[2]))
            .applicationId(APPLICATION_ID)
            .applicationVersion(Integer.parseInt(args[3]))
            .connectPeriodMin(100);
        // Arguments from index 4 on are the texts; with only four arguments the list is empty, and
        // the initiator logs out as soon as it connects.
        SessionExample session = new SessionExample(context, Arrays.asList(args).subList(4, args.length));

        while (!session.isReadyToClose()) {
            if (session.poll() == 0) {
                Thread.sleep(1);
            }
        }
    }

    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus next) {
        System.out.println(previous + " -> " + next);
        if (!acceptor && next == SessionStatus.SESSION_CONNECTED) {
            for (String text : texts) {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                // Wraps the text's bytes in place, with offset 0 and the byte count as the body
                // length.
                sendMessage(MESSAGE_TYPE, new UnsafeBuffer(ByteBuffer.wrap(bytes)), 0, bytes.length);
            }
            signalToClose();
        }
    }

    @Override
    protected boolean onAppMessage(int type, Buffer body) {
        System.out.println("Message " + type + ": " + body.getStringWithoutLengthUtf8(0, body.capacity()));
        return true;
    }

    @Override
    protected void onException(Throwable e) {
        System.out.println(e.getMessage());
        if (!acceptor) {
            signalToClose();
        }
    }

}
