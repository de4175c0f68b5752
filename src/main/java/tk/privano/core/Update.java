/*
 * Checks a remote version number against the running one, downloads an updater jar to a given
 * file, and launches that jar through cmd.exe with the program URL as its argument. available()
 * sets aktVersion, so it must run before that field is read.
 */
package tk.privano.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Scanner;

public class Update {

    public static double aktVersion;

    public static boolean available() throws IOException {
        try (Scanner scan = new Scanner(new URL(Main.URL_VERSION).openStream())) {
            // Only the first line is read, and a line that is not a number throws
            // NumberFormatException.
            aktVersion = Double.parseDouble(scan.nextLine());
        }
        return aktVersion > Main.VERSION;
    }

    public static void download(File file) throws IOException {
        URL urlUpdater = new URL(Main.URL_UPDATER);
        URLConnection con = urlUpdater.openConnection();
        try (ReadableByteChannel rbc = Channels.newChannel(con.getInputStream());
             FileOutputStream fos = new FileOutputStream(file)) {
            // Long.MAX_VALUE lets transferFrom copy until the stream ends, writing the file from
            // offset 0.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }

    public static void update(File updater) throws IOException {
        String command = "cmd.exe /C java -jar \"" + updater.getPath() + "\" \"" + Main.URL_PROGRAM + "\"";
        Runtime.getRuntime().exec(command);
    }


}
