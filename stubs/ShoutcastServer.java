/*
 * Stand-in for a SHOUTcast server (none can be had here), for running and testing the app on this
 * machine. It answers the requests the app makes for the song title, over HTTP/1.0, closing the
 * connection after each reply:
 *   GET /stats?sid=1  version 2: the stats XML, <SONGTITLE> holding the song now playing;
 *                     version 1: a page saying "Invalid resource"
 *   GET /7.html       version 1: the seven comma-separated fields, the song title last
 * The titles come from a playlist file, one a line (an empty line is a song with no title); each
 * plays for the given number of seconds, in turn, from the start.
 *
 * Start: java stubs/ShoutcastServer.java PORT PLAYLIST SECONDS [v1]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class ShoutcastServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> playlist = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        long songMillis = Long.parseLong(args[2]) * 1000;
        boolean version1 = args.length > 3 && args[3].equals("v1");
        long start = System.currentTimeMillis();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("SHOUTcast v" + (version1 ? 1 : 2) + " stand-in on port " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String request = in.readLine();
                    for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                        // Headers are read up to the blank line and left aside.
                    }
                    String path = request == null ? "" : request.split(" ")[1];
                    String title = playlist.get(
                            (int) ((System.currentTimeMillis() - start) / songMillis % playlist.size()));
                    String status = "200 OK";
                    String body;
                    if (path.equals("/stats?sid=1") && !version1) {
                        body = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><SHOUTCASTSERVER>"
                                + "<CURRENTLISTENERS>1</CURRENTLISTENERS><STREAMSTATUS>1</STREAMSTATUS>"
                                + "<BITRATE>128</BITRATE><SONGTITLE>" + title + "</SONGTITLE></SHOUTCASTSERVER>";
                    } else if (path.equals("/7.html") && version1) {
                        // Current listeners, stream status, peak, max, unique listeners, bitrate, title.
                        body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                                + "1,1,1,100,1,128," + title + "</body></html>";
                    } else {
                        status = "404 Not Found";
                        body = "<html><body>Invalid resource</body></html>";
                    }
                    OutputStream out = socket.getOutputStream();
                    // The app reads the title page as Windows-1251.
                    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\n\r\n" + body)
                            .getBytes(Charset.forName("windows-1251")));
                    out.flush();
                } catch (IOException | RuntimeException e) {
                    System.err.println("Request failed: " + e);
                }
            }
        }
    }
}
