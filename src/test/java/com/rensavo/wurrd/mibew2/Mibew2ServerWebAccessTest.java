/*
 * Tests Mibew2ServerWebAccess against a local HttpServer that answers with canned JSON chosen by
 * request path. The ServerWebAccess listener is a dynamic proxy that queues each call's arguments,
 * and awaitResult pumps the main looper, where Volley delivers, until one arrives. Each test fills
 * m_replies and sets the operator details before it calls the access object.
 */
package com.rensavo.wurrd.mibew2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rensavo.wurrd.core.AccessTokenCurator;
import com.rensavo.wurrd.core.ServerWebAccess;
import com.rensavo.wurrd.core.ThreadManagerLocal;
import com.rensavo.wurrd.persistence.Operator;
import com.rensavo.wurrd.persistence.Server;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.DBHelper;
import com.rensavo.wurrd.util.DeviceUtil;
import com.rensavo.wurrd.util.NetworkingUtil;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Mibew2ServerWebAccessTest {

    /**
     * Path prefix of the operator endpoints; replies are keyed by the request path with its last
     * segment cut off.
     */
    private static final String OPERATOR_PATH = "/index.php/wurrd/clientinterface/operator";

    /**
     * The key is the path up to its last '/'. For example, a request to OPERATOR_PATH plus
     * "/users/updatethreads/0/x" looks up OPERATOR_PATH plus "/users/updatethreads/0".
     */
    private final Map<String, String> m_replies = new HashMap<>();
    /**
     * Each entry is the argument array of one listener call; awaitResult reads slot 0 as the
     * status and slot 1 as the result map.
     */
    private final BlockingQueue<Object[]> m_completions = new LinkedBlockingQueue<>();
    private HttpServer m_server;
    private Mibew2ServerWebAccess m_swa;

    @Before
    public void setUp() throws Exception {
        // Clears these singletons' s_instance so each test builds them again for its own
        // application.
        for (Class<?> singleton : new Class<?>[] {DBHelper.class, DeviceUtil.class, NetworkingUtil.class}) {
            ReflectionHelpers.setStaticField(singleton, "s_instance", null);
        }
        // Port 0 lets the system pick a free port, which the base URL below reads back.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = m_replies.get(path.substring(0, path.lastIndexOf('/'))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Always status 200, with the exact body length declared.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_server.start();
        // Every listener method goes through the same handler and queues its arguments.
        ServerWebAccess.Listener listener = (ServerWebAccess.Listener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ServerWebAccess.Listener.class},
                (proxy, method, args) -> m_completions.add(args));
        // The base URL carries the port the server actually bound.
        m_swa = new Mibew2ServerWebAccess(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + m_server.getAddress().getPort(), listener);
    }

    @After
    public void tearDown() {
        m_server.stop(0);
    }

    /** Runs the main looper, where Volley delivers, until the listener is called. */
    private Map<String, Object> awaitResult(ServerWebAccess.RequestStatus expected) throws InterruptedException {
        // 500 rounds, each running the main looper and then waiting up to 20 ms, give about 10 s
        // before "no reply".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] completion = m_completions.poll(20, TimeUnit.MILLISECONDS);
            if (completion != null) {
                // The first completion to arrive must carry the expected status.
                assertEquals(expected, completion[0]);
                return (Map<String, Object>) completion[1];
            }
        }
        throw new AssertionError("no reply");
    }

    /**
     * Builds an operator whose server has the given interface version and whose access expires an
     * hour (3600000 ms) from now.
     */
    private static Operator operatorOf(String interfaceVersion) {
        Server server = new Server();
        server.setId(1L);
        server.setServerPlatform("mibew");
        server.setInterfaceVersion(interfaceVersion);
        Operator operator = new Operator();
        operator.setId(1L);
        operator.setServer(server);
        operator.setAccessExpire(new Date(System.currentTimeMillis() + 3600000));
        return operator;
    }

    @Test
    public void loginBindsNestedAuthorizationWithEpochSecondDates() throws Exception {
        // Dates come as epoch seconds and are expected back as milliseconds: 1700003600 becomes
        // 1700003600000.
        m_replies.put(OPERATOR_PATH, "{'message':'Success',"
                + "'operator':{'username':'jane','commonname':'Jane','operatorid':7,'avatarurl':'/a.png'},"
                + "'server':{'name':'S','apiversion':'1005','interfaceversion':'1.0.5','installationid':'inst'},"
                + "'authorization':{'accesstoken':'AT','accessexpire':1700003600,'accesscreated':1700000000,"
                + "'refreshtoken':'RT','refreshexpire':1700086400,'refreshcreated':1700000000}}");
        Map<String, Object> args = new HashMap<>();
        args.put(ServerWebAccess.SWA_USERNAME_KEY, "jane");
        args.put(ServerWebAccess.SWA_PASSWORD_KEY, "secret");
        m_swa.loginOperator(args);

        Map<String, Object> result = awaitResult(ServerWebAccess.RequestStatus.SUCCESS);
        Operator operator = (Operator) result.get(ServerWebAccess.SWA_OPERATOR_KEY);
        assertEquals("AT", operator.getAccessToken());
        assertEquals(1700003600000L, operator.getAccessExpire().getTime());
        assertEquals("RT", operator.getRefreshToken());
        assertEquals(1700086400000L, operator.getRefreshExpire().getTime());
        assertEquals(Long.valueOf(7), operator.getOperatorSID());
        // The login result also carries the server record built from the reply's server object.
        assertEquals("inst", ((Server) result.get(ServerWebAccess.SWA_SERVER_KEY)).getInstallationId());
    }

    @Test
    public void threadListDropsLeftAndInvitedThreads() throws Exception {
        // Four threads with states 0, 5, 2 and 6; the test expects only threads 1 and 3, with
        // states 0 and 2, to be kept.
        m_replies.put(OPERATOR_PATH + "/users/updatethreads/0", "{'lastrevision':12,'threads':["
                + "{'threadid':1,'token':11,'username':'Ann','state':0,'totaltime':1700000000},"
                + "{'threadid':2,'token':12,'username':'Bob','state':5,'totaltime':1700000000},"
                + "{'threadid':3,'token':13,'username':'Cid','state':2,'totaltime':1700000060},"
                + "{'threadid':4,'token':14,'username':'Dee','state':6,'totaltime':1700000000}]}");
        Operator operator = operatorOf("1.0.5");
        Context context = RuntimeEnvironment.getApplication();
        // updateThreads is called only after the token curator and the local thread manager are
        // set.
        m_swa.setAccessTokenCurator(new AccessTokenCurator(operator));
        m_swa.setThreadManagerLocal(new ThreadManagerLocal(operator, context));
        m_swa.updateThreads(new HashMap<String, Object>());

        Map<String, Object> result = awaitResult(ServerWebAccess.RequestStatus.SUCCESS);
        List<Thread> threads = (List<Thread>) result.get(ServerWebAccess.SWA_UPDATED_THREADS_KEY);
        assertEquals(2, threads.size());
        assertEquals(Long.valueOf(1), threads.get(0).getThreadSID());
        assertEquals("Cid", threads.get(1).getUserName());
        assertEquals(Integer.valueOf(2), threads.get(1).getState());
        // totaltime 1700000060 seconds is stored as 1700000060000 ms.
        assertEquals(1700000060000L, threads.get(1).getTotalTime().getTime());
        // The expected value 12L is a Long, so the revision must be returned as a Long and not as
        // an Integer.
        assertEquals(12L, result.get(ServerWebAccess.SWA_LAST_REVISION_KEY));
    }

    @Test
    public void pluginIsTooOldBelowOrUnreadable() {
        // "1.0.10" passes although it sorts below "1.0.5" as a string, so the versions are not
        // compared as plain text.
        m_swa.setAccessTokenCurator(new AccessTokenCurator(operatorOf("1.0.10")));
        assertTrue(m_swa.hasMinimumPlugins());
        assertNull(m_swa.getUpdatePluginsMessage());

        // Below the minimum and an unreadable version both fail, and the message names 1.0.5.
        for (String interfaceVersion : new String[] {"1.0.4", ""}) {
            m_swa.setAccessTokenCurator(new AccessTokenCurator(operatorOf(interfaceVersion)));
            m_swa.onServerDetailsUpdated();
            assertFalse(m_swa.hasMinimumPlugins());
            assertTrue(m_swa.getUpdatePluginsMessage().contains("1.0.5"));
        }
    }
}
