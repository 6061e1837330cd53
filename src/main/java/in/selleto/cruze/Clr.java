package in.selleto.cruze;

import org.fusesource.jansi.AnsiConsole;

/**
 * Coloured console output (ANSI escape codes, rendered on Windows consoles through Jansi).
 */
public final class Clr {

    private Clr() {}

    private static final String RESET = "\u001B[0m";

    public enum Color {
        NONE(""),
        BLUE("\u001B[34m"),
        CYAN("\u001B[36m"),
        DARK_GRAY("\u001B[90m"),
        GREEN("\u001B[32m"),
        MAGENTA("\u001B[35m"),
        RED("\u001B[31m"),
        WHITE("\u001B[37m"),
        YELLOW("\u001B[33m");

        private final String code;

        Color(String code) { this.code = code; }
    }

    public static void print(String text, Color color) {
        System.out.print(color == Color.NONE ? text : color.code + text + RESET);
        System.out.flush();
    }

    public static void println(String text, Color color) {
        print(text, color);
        System.out.println();
    }

    public static void clearScreen() {
        System.out.print("\u001B[2J\u001B[H");
        System.out.flush();
    }

    /** Lets Windows consoles render the escape codes (and strips them when output is redirected). */
    public static void install() {
        AnsiConsole.systemInstall();
    }

    public static void uninstall() {
        AnsiConsole.systemUninstall();
    }
}
