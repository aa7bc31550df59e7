package stubs.server;

/**
 * Tests only: puts diamonds on a user's account straight in the server stand-in's store, as a paid recharge
 * would (billing answers unpaid, so nothing the app sends can).
 */
public class Diamonds {

    public static void give(int userId, int count) {
        Backend backend = StubServer.backend;
        synchronized (backend) {
            Backend.U user = backend.users.get(userId);
            user.balance += count;
            user.ledger.add(Backend.entry("充值", "1", count));
        }
    }
}
