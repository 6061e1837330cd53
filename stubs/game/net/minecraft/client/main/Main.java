// Stand-in for the Minecraft client (not the game itself), started by the tests and the README.
package net.minecraft.client.main;

/**
 * Stand-in for the Minecraft client, not the game: a Java process launched like the real client
 * (this main class, game arguments such as --version 1.20.1 --gameDir DIR, and any JVM arguments),
 * so that Audit AC's JVM scan and system checks have a running game to look at. It only waits.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Minecraft client stand-in running, PID " + ProcessHandle.current().pid());
        Thread.sleep(Long.MAX_VALUE);
    }
}
