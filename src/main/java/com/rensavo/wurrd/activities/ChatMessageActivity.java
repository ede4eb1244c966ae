/*
 * Hosts the chat message fragment and carries out its requests. Start, close and send calls go to
 * the ChatProvider whose key matches the thread's operator. Title, progress, the floating button
 * and a "typing" subtitle are driven from the fragment's callbacks. The typing subtitle is timed
 * by a shared Handler and one reusable timeout Runnable, which onPause cancels and onResume posts
 * again if the subtitle is still showing.
 */
package com.rensavo.wurrd.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.rensavo.wurrd.R;
import com.rensavo.wurrd.core.ChatProvider;
import com.rensavo.wurrd.core.ChatProviderManager;
import com.rensavo.wurrd.fragments.ChatMessageFragment;
import com.rensavo.wurrd.persistence.Thread;
import com.rensavo.wurrd.util.OnActionCompleteListener;

public class ChatMessageActivity extends AppCompatActivity
    implements ChatMessageFragment.OnChatMessageInteractionListener {

    public static final String CHAT_THREAD_KEY = "chat.thread.key";

    /**
     * Static, so one handler serves every instance. removeCallbacks matches by Runnable reference,
     * so onPause removes only this instance's timeout.
     */
    private static final Handler m_handler = new Handler();

    private FloatingActionButton m_floatingActionButton;
    /**
     * Set when a typing event arrives while the subtitle is already showing, so the next timeout
     * grants one more 2-second period instead of clearing.
     */
    private boolean m_extendShowTyping;
    /**
     * True from the moment the typing subtitle is set until a timeout clears it; it also gates
     * reposting in onResume.
     */
    private boolean m_showingTyping;
    private Runnable m_cancelShowTypingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        m_floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        m_showingTyping = false;
        m_extendShowTyping = false;

        // Worked example: typing at 0 ms posts this for 2000 ms. More typing at 1000 ms sets the
        // extend flag. At 2000 ms the flag is seen, cleared and the runnable reposted for 4000 ms.
        // With no further typing, the subtitle clears at 4000 ms. So the subtitle disappears 2 to
        // 4 seconds after the last typing event.
        m_cancelShowTypingRunnable = new Runnable() {
            @Override
            public void run() {
                // Subtitle and flag changes are made on the UI thread, matching onSetUserTyping,
                // which changes the same flags there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_extendShowTyping) {
                            m_handler.postDelayed(m_cancelShowTypingRunnable, 2000);
                            m_extendShowTyping = false;
                        }
                        else {
                            getSupportActionBar().setSubtitle("");
                            m_showingTyping = false;
                        }
                    }
                });
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Clean up any callbacks we might have in the pipeline
        m_handler.removeCallbacks(m_cancelShowTypingRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The typing timeout removed in onPause is posted again, so a subtitle shown then clears.
        if (m_showingTyping) {
            m_handler.postDelayed(m_cancelShowTypingRunnable, 2000);
        }
    }

    @Override
    public void onStartChat(
            Thread currentThread,
            boolean force, OnActionCompleteListener listener) {
        // With a null thread nothing happens and the listener is never called. The same holds for
        // close and send.
        if (currentThread != null) {
            // Invoke the start chat call on the provider from which the chat originated.
            ChatProvider provider = ChatProviderManager.getInstance(this)
                    .getProviderByKey(currentThread.getOperator().getKey());
            provider.startChat(currentThread, force, listener);
        }
    }

    @Override
    public void onCloseChat(Thread currentThread, OnActionCompleteListener listener) {
        if (currentThread != null) {
            // Invoke the close chat call on the provider from which the chat originated.
            ChatProvider provider = ChatProviderManager.getInstance(this)
                    .getProviderByKey(currentThread.getOperator().getKey());
            provider.closeChat(currentThread, listener);
        }
    }

    @Override
    public void onSendMessage(
            Thread currentThread,
            String message, OnActionCompleteListener listener) {
        if (currentThread != null) {
            // Send from the provider from which the chat originated.
            ChatProvider provider = ChatProviderManager.getInstance(this)
                    .getProviderByKey(currentThread.getOperator().getKey());
            provider.postMessage(currentThread, message, listener);
        }
    }

    @Override
    public void onSetActivityTitle(final String title) {
        runOnUiThread(new Runnable() {
            public void run() {
                setTitle(title);
            }
        });
    }

    @Override
    public void onCurrentThreadNotSet() {
        // Without a thread there is nothing to show, so the user is told and the activity
        // finishes.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(
                        ChatMessageActivity.this,
                        "Couldn't display the chat message details",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void onShowProgress(final boolean show) {
        showProgress(show);
    }

    @Override
    public void onSetFloatingActionButton(
            boolean show, View.OnClickListener onClickListener, int iconResId) {
        // Showing replaces the click listener and icon each time; hiding only changes visibility
        // and keeps the last listener and icon.
        if (show) {
            m_floatingActionButton.setOnClickListener(onClickListener);
            m_floatingActionButton.setImageResource(iconResId);
            m_floatingActionButton.setVisibility(View.VISIBLE);
        }
        else {
            m_floatingActionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSetUserTyping(final boolean typing) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A false value is ignored; the subtitle clears only through the timeout runnable.
                if (typing) {
                    if (!m_showingTyping) {
                        getSupportActionBar().setSubtitle(R.string.typing);
                        m_showingTyping = true;
                        // Only the first event in a period posts the timeout; later ones just set
                        // the extend flag, so at most one timeout is pending at a time.
                        m_handler.postDelayed(m_cancelShowTypingRunnable, 2000);
                    }
                    else {
                        m_extendShowTyping = true;
                    }
                }
            }
        });
    }

    private void showProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            public void run() {
                setSupportProgressBarIndeterminateVisibility(show);
            }
        });
    }
}
