package com.rensavo.wurrd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.rensavo.schedulealarmmanager.SAManager;
import com.rensavo.schedulealarmmanager.ScheduleState;
import com.rensavo.wurrd.activities.AddServerActivity;
import com.rensavo.wurrd.activities.MainActivity;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.util.Constants;
import com.rensavo.wurrd.util.DeviceUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.servers.ChatServer;
import stubs.servers.PushServer;

/**
 * The app's host in tests and the launcher, as a device would be: it starts the chat-server
 * replacement and the push stand-in on loopback, runs the services the app starts (Robolectric
 * only records them), fires alarms, and lets the main looper settle. Each host starts from fresh
 * singletons, since Robolectric gives every test a new application.
 */
public class AppHost {
    /**
     * Each entry pairs a class with its static instance field, and CloudMessagingManager's field
     * is named differently. A renamed class or field makes the constructor throw.
     */
    private static final String[][] SINGLETONS = {
            {"com.rensavo.wurrd.util.NetworkingUtil", "s_instance"},
            {"com.rensavo.wurrd.util.DBHelper", "s_instance"},
            {"com.rensavo.wurrd.util.DeviceUtil", "s_instance"},
            {"com.rensavo.wurrd.core.ChatProviderManager", "s_instance"},
            {"com.rensavo.wurrd.core.WurrdNotificationManager", "s_instance"},
            {"com.rensavo.wurrd.core.CloudMessagingManager", "ourInstance"},
            {"com.rensavo.wurrd.core.ThreadManagerGlobal", "s_instance"},
            {"com.rensavo.wurrd.util.WurrdSLF4AFactoryWrapper", "s_instance"},
            {"com.rensavo.schedulealarmmanager.SAManager", "s_instance"},
            {"com.rensavo.schedulealarmmanager.AlarmProcessingUtil", "s_instance"}};

    public final Context context = RuntimeEnvironment.getApplication();
    public final ChatServer chat;
    public final PushServer push;
    private final Map<Class<?>, Service> m_services = new HashMap<>();
    public Activity lastActivity;
    /**
     * The first settle advances the main looper by the real time elapsed since construction.
     */
    private long m_clock = System.currentTimeMillis();

    public AppHost(ChatServer.Dialect dialect, boolean usePost) throws Exception {
        for (String[] singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
        }
        chat = new ChatServer(dialect, usePost).start(0);
        push = new PushServer().start(0);
        Constants.WURRD_NOTIFICATION_SERVER_URL = push.getURL();
    }

    public void close() {
        chat.stop();
        push.stop();
    }

    /** Runs the main looper and the started services until the condition holds. */
    public void settle(BooleanSupplier until, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // At least one pass runs even with a zero timeout. The condition is checked only after the
        // services and the looper have run.
        do {
            runStartedServices();
            // The main looper's clock keeps up with the real one, so delayed tasks (polling loops) come due
            long now = System.currentTimeMillis();
            // idleFor runs the tasks that came due within the real time elapsed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - m_clock));
            m_clock = now;
            if (until.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives the server threads time to answer between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("The app did not settle in " + timeoutMillis + " ms");
    }

    /** Waits on the calling thread, which keeps the main looper from running meanwhile; false if not in 10 s. */
    public static boolean heldUntil(BooleanSupplier condition) {
        // The condition is polled on the caller's thread. A timeout returns false rather than
        // throwing.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    public void settle() {
        long end = System.currentTimeMillis() + 300;
        // Only time ends this wait. The 5000 ms timeout exceeds the 300 ms, so it is never
        // reached.
        settle(() -> System.currentTimeMillis() > end, 5000);
    }

    /** Creates each started service once, as the system does, and hands it the start intent. */
    public void runStartedServices() {
        Intent intent;
        // Taking a service intent removes it from the queue, so each start is handled once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            Service service = m_services.get(type);
            // An IntentService stops itself after its work, so each of its starts gets a new
            // instance. Other services are reused.
            if (service == null || service instanceof IntentService) {
                service = Robolectric.buildService(type, intent).create().get();
                m_services.put(type, service);
                // Who binds to a running service gets its binder
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent().setComponent(intent.getComponent()), intent.getComponent(), service.onBind(intent));
            }
            // Every start gets flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The running service of that type, as the system holds it. */
    public Service service(Class<? extends Service> type) {
        return m_services.get(type);
    }

    /** Sets the provider's schedule for today's weekday to span now, or suspends the whole group. */
    public void setOnline(ChatProvider provider, boolean online) {
        SAManager manager = SAManager.getInstance(context);
        if (online) {
            manager.enableScheduleGroup(provider.getKey());
            // Takes the group's first schedule. A group with no schedules throws
            // IndexOutOfBoundsException.
            ScheduleState today = manager.getScheduleStatesByGroupTag(provider.getKey()).get(0);
            Calendar start = Calendar.getInstance();
            start.add(Calendar.MINUTE, -60);
            // The span starts an hour ago and lasts 180 minutes, so at 10:00 it covers 9:00 to
            // 12:00.
            manager.updateSchedule(today.getScheduleId(), start, 180);
            manager.enableSchedule(today.getScheduleId());
        } else {
            manager.disableScheduleGroup(provider.getKey());
        }
        // The states are recomputed now rather than at the next alarm, then the app is given time
        // to react.
        manager.refreshScheduleStates();
        settle();
    }

    /** Starts the app as its launcher does, and settles. */
    public MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored token is taken as the sign that startup has finished.
        settle(() -> DeviceUtil.getInstance(context).getStoredGCMToken() != null, 10000);
        return main;
    }

    /** From the start (or its FAB once a server is added), fills in Add server and logs in; returns the intent of what opened next. */
    public Intent addServer(String url, String username, String password) {
        MainActivity main = start();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Without servers, MainActivity opens Add server by itself. Otherwise nothing has started
        // yet and the FAB opens it.
        if (next == null) {
            main.findViewById(R.id.fab).performClick();
            next = shadowOf(main).getNextStartedActivity();
        }
        Activity activity = Robolectric.buildActivity(AddServerActivity.class, next).setup().get();
        ((EditText) activity.findViewById(R.id.chatServerURL)).setText(url);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        // The wait ends on failure, when login is enabled again, or on success, when the next
        // activity has started.
        settle(() -> activity.findViewById(R.id.login).isEnabled()
                || shadowOf(activity).peekNextStartedActivity() != null, 10000);
        lastActivity = activity;
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs in the seeded admin, as a user does, and returns its provider. */
    public ChatProvider addServer() {
        addServer(chat.getURL(), "admin", "admin123");
        // Index 0 is the added server only when no other provider exists.
        return ChatProviderManager.getInstance(context).getProviders().get(0);
    }

    /** Waits until the provider's availability and the last state the push stand-in received agree. */
    public void expectOnline(ChatProvider provider, boolean online) {
        settle(() -> {
            List<JsonNode> states = push.getReceived("/setoperatorstate");
            // Only the last state received counts, where "1" is online and "0" is offline.
            return provider.isOnline() == online && !states.isEmpty() &&
                    states.get(states.size() - 1).path("oprstatus").asText().equals(online ? "1" : "0");
        }, 10000);
    }

    /** The visible texts of a window, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Up to the parent in the same task as the system does it, which Robolectric leaves out. */
    @Implements(Activity.class)
    public static class ShadowNavigatingActivity extends ShadowActivity {
        @RealObject
        private Activity m_activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // CLEAR_TOP goes back to an existing parent in the task instead of stacking a new one
            // on top.
            m_activity.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            m_activity.finish();
            return true;
        }
    }
}
