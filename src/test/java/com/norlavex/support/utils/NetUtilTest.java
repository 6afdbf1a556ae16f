package com.norlavex.support.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetUtilTest {

    private HttpServer server;

    private final List<Object[]> responses = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean known = exchange.getRequestURI().getPath().equals("/userinfo");
                byte[] body = (known ? "{\"nickname\":\"" + exchange.getRequestURI().getQuery() + "\"}"
                        : "{\"errcode\":404}").getBytes("UTF-8");
                exchange.sendResponseHeaders(known ? 200 : 404, body.length);
                OutputStream outputStream = exchange.getResponseBody();
                outputStream.write(body);
                outputStream.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Object[] get(int type, String path) throws InterruptedException {
        NetUtil.doGet(type, path, new NetUtil.OnResponseCallback() {
            @Override
            public void onResponse(int type, int responseCode, String responseResult, String responseMessage) {
                responses.add(new Object[]{type, responseCode, responseResult,
                        Looper.myLooper() == Looper.getMainLooper()});
            }
        });
        for (int i = 0; i < 200 && responses.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return responses.remove(0);
    }

    @Test
    public void getAnswersWithBodyOnTheMainLooper() throws Exception {
        Object[] response = get(7, "http://127.0.0.1:" + server.getAddress().getPort() + "/userinfo?openid=o1");

        assertEquals(7, response[0]);
        assertEquals(200, response[1]);
        assertEquals("{\"nickname\":\"openid=o1\"}", response[2]);
        assertEquals(true, response[3]);
    }

    @Test
    public void errorStatusGivesTheErrorBody() throws Exception {
        Object[] response = get(0, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing");

        assertEquals(404, response[1]);
        assertEquals("{\"errcode\":404}", response[2]);
    }

    @Test
    public void noAnswerGivesMinusOne() throws Exception {
        ServerSocket closedSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closedSocket.getLocalPort();
        closedSocket.close();

        Object[] response = get(0, "http://127.0.0.1:" + port + "/userinfo");

        assertEquals(-1, response[1]);
        assertEquals("", response[2]);
    }
}
