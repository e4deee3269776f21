/*
 * Stand-in for the product-search web service (an ad service, which can't be had here) that
 * UpdateMusicProvider.getAlbumCover() asks for an album's detail page and cover image. The app's
 * JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so it
 * answers "GET http://ecs.amazonaws.com/onca/xml?... HTTP/1.1" as well as "GET /onca/xml?...".
 * The request's Keywords are matched against a catalogue file, one item a line: title, detail page
 * URL and image URL, separated by tabs; the first item whose title holds every keyword answers.
 * No signature check.
 *
 * Start: java stubs/ProductSearchServer.java PORT CATALOGUE
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductSearchServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> catalogue = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        Pattern search = Pattern.compile("^GET \\S*/onca/xml\\?\\S*Keywords=([^& ]*)");
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Product-search stand-in on port " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String request = in.readLine();
                    for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                        // Headers are read up to the blank line and left aside.
                    }
                    Matcher m = search.matcher(request == null ? "" : request);
                    String status = "200 OK";
                    String body;
                    if (!m.find()) {
                        status = "400 Bad Request";
                        body = "<ItemSearchErrorResponse><Error><Code>AWS.MissingParameters</Code>"
                                + "</Error></ItemSearchErrorResponse>";
                    } else {
                        String[] item = find(catalogue, words(URLDecoder.decode(m.group(1), "UTF-8")));
                        body = "<?xml version=\"1.0\" ?><ItemSearchResponse><Items>"
                                + "<Request><IsValid>True</IsValid>" + (item == null
                                ? "<Errors><Error><Code>AWS.ECommerceService.NoExactMatches</Code>"
                                + "<Message>We did not find any matches for your request.</Message>"
                                + "</Error></Errors></Request><TotalResults>0</TotalResults>"
                                : "</Request><TotalResults>1</TotalResults><Item><DetailPageURL>"
                                + item[1] + "</DetailPageURL><MediumImage><URL>" + item[2]
                                + "</URL></MediumImage></Item>")
                                + "</Items></ItemSearchResponse>";
                    }
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml;charset=UTF-8\r\n"
                            + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(bytes);
                    out.flush();
                } catch (IOException | RuntimeException e) {
                    System.err.println("Request failed: " + e);
                }
            }
        }
    }

    // The first catalogue item whose title holds every keyword, or null.
    static String[] find(List<String> catalogue, List<String> keywords) {
        for (String line : catalogue) {
            String[] item = line.split("\t");
            if (item.length == 3 && !keywords.isEmpty() && words(item[0]).containsAll(keywords)) {
                return item;
            }
        }
        return null;
    }

    // Lower-case words of letters and digits, as the app cleans its keywords.
    static List<String> words(String text) {
        String cleaned = text.replaceAll("[^A-Za-z0-9]", " ").toLowerCase().trim();
        return cleaned.isEmpty() ? Arrays.<String>asList() : Arrays.asList(cleaned.split(" +"));
    }
}
