// The stand-in server's start: java -jar stubs/target/stubs.jar <plug-in jar or classes folder> <work folder>
// loads the plug-in, calls onEnable, carries out typed lines from standard input until "stop" or the end of
// input, then calls onDisable.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java -jar stubs/target/stubs.jar <plugin.jar|classes folder> <work folder>");
            System.exit(2);
        }
        Console console = new Console(new File(args[0]), new File(args[1]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !console.isStopped() && (line = in.readLine()) != null; ) {
            console.line(line);
        }
        console.stop();
    }
}
