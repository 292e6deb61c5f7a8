/*
 * Drives URLRequest's handle-based calls against a local HttpServer and checks the response codes
 * and bodies it reports. Each test gets a fresh server and a launched activity, so
 * AppActivity.mSingleton exists to supply the download folder. Answers arrive later, so waitFor
 * polls a getter until it leaves its pending value: -1 for request codes and 0 for download
 * status.
 */
package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class URLRequestTest
{
    HttpServer mServer;
    String mBase;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back when mBase is built.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The answer is the method, the X-Game header, a newline and then the body. A POST
            // with header v3x and body "a" gives "POST v3x\na".
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")
                    + "\n" + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        mServer.createContext("/files/level.dat", exchange -> {
            byte[] answer = "level data".getBytes(StandardCharsets.UTF_8);
            // The context matches by path prefix, so only paths ending in level.dat get 200. A
            // request for "/files/level.dat.old" would get 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("level.dat") ? 200 : 404, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        AppStartTest.open();
    }

    @After
    public void stopServer()
    {
        mServer.stop(0);
    }

    /**
     * Tries up to 500 times, 10 ms apart, about five seconds in all. A null from the getter throws
     * NullPointerException, since equals is called on it.
     */
    static <T> T waitFor(Callable<T> value, T pending) throws Exception
    {
        for (int i = 0; i < 500; i++)
        {
            T v = value.call();
            if (!v.equals(pending))
                return v;
            Thread.sleep(10);
        }
        throw new AssertionError("still pending");
    }

    @Test
    public void requestWithHeaderAndBody() throws Exception
    {
        int h = URLRequest.Connect(mBase, 0);
        assertEquals(h, URLRequest.OpenRequest(h, "POST", "echo"));
        assertEquals(1, URLRequest.AddRequestHeaders(h, "X-Game", "v3x"));
        assertEquals(-1, URLRequest.GetResultResponseCode(h));
        URLRequest.SendRequest(h, "score=12&name=Zo\u00eb");
        assertEquals(201, (int) waitFor(() -> URLRequest.GetResultResponseCode(h), -1));
        // Each line of the answer is expected to end in \r: the server's \n comes back as \r, and
        // the last line gains one.
        assertEquals("POST v3x\rscore=12&name=Zo\u00eb\r", URLRequest.GetResultBody(h));
        URLRequest.CloseRequest(h);
        // After CloseRequest the handle is expected to report 400.
        assertEquals(400, URLRequest.GetResultResponseCode(h));

        int missing = URLRequest.Connect(mBase, 0);
        URLRequest.OpenRequest(missing, "POST", "nothing-here");
        URLRequest.SendRequest(missing, "x");
        // HttpServer answers 404 for a path with no context, and the test expects that to be
        // reported as 400.
        assertEquals(400, (int) waitFor(() -> URLRequest.GetResultResponseCode(missing), -1));

        int unparsable = URLRequest.Connect("no scheme", 0);
        URLRequest.OpenRequest(unparsable, "GET", "");
        URLRequest.SendRequest(unparsable, "");
        // A URL without a scheme is expected to end in 500 here, while the same URL as a download
        // ends in 400.
        assertEquals(500, (int) waitFor(() -> URLRequest.GetResultResponseCode(unparsable), -1));
    }

    @Test
    public void download() throws Exception
    {
        int d = URLRequest.DownloadFile(mBase + "/files/level.dat");
        assertEquals(200, (int) waitFor(() -> URLRequest.DownloadGetStatus(d), 0));
        File file = new File(URLRequest.DownloadGetPath(d));
        assertEquals(new File(AppActivity.mSingleton.getFilesDir(), "level.dat"), file);
        assertEquals("level data", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A second DownloadGetPath on the same handle is expected to give an empty string.
        assertEquals("", URLRequest.DownloadGetPath(d));

        int bad = URLRequest.DownloadFile("no scheme");
        assertEquals(400, (int) waitFor(() -> URLRequest.DownloadGetStatus(bad), 0));
        // There is no waitFor here, because for "x" the 500 is expected at once.
        assertTrue(URLRequest.DownloadGetStatus(URLRequest.DownloadFile("x")) == 500);
    }
}
